/*
 * Builds a fixed, in-memory set of script texts, keyed first by catalog name and then by script
 * name, and hands out read-only views of one catalog at a time. A static initializer fills one
 * inner table under the key "KINTONE" with 18 XML script strings. Two are table scripts (apps and
 * comments), each declaring columns and GET/POST/DELETE sections. Others are system-table scripts
 * ending in .RSD, operation scripts ending in .RSB that set an operationname and call one execute
 * op, and hidden license and cache scripts. Callers obtain a catalog through forKintone or
 * forName, then look scripts up case-insensitively with getScript, hasScript or listScriptNames.
 */
package CyvoVel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Instances cannot be created from outside, because the constructor is private; every instance
 * comes from forName, which attaches the shared script table for a known catalog name.
 */
public class KintoneScriptCatalog {

  //ハードコードなスクリプトカタログ。
  //各エントリーはカタログ名をキーとしてこのリストに表示されます。 
  private static Hashtable<String,Hashtable<String,String>> catalogs = new Hashtable<String,Hashtable<String,String>>();

  static {
    
    // Every script in this block goes into this one table, so it holds the whole Kintone catalog;
    // its keys must be stored in upper case, because getScript upper-cases the requested name
    // before the lookup and a mixed-case key could never be matched.
    Hashtable<String, String> kintoneScripts = new Hashtable<String, String>();
    // The key becomes "KINTONE", which is exactly what forName produces from the "Kintone" literal
    // passed by forKintone. The table is registered before it is filled, which works because the
    // map holds a reference to it, not a snapshot.
    catalogs.put("Kintone".toUpperCase(), kintoneScripts);
    
    
    //アプリ一覧
    StringBuilder appsScript = new StringBuilder();
    // The script is assembled as one continuous string; appends add no separators, so any spacing
    // or line structure inside the XML has to come from the literal text itself.
    appsScript.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
    appsScript.append("    <rsb:info title=\"Apps\" description=\"kintone で利用可能なアプリをクエリします。\">");
    // Each attr element names one column and carries its type and mapping attributes inside the
    // script text. Here AppId is an integer, marked key="true", and limited to the "=" and "IN"
    // operators; Java only stores this text and does not interpret it.
    appsScript.append("        <attr name=\"AppId\"              xs:type=\"integer\"        other:internalcolumnname=\"ids\"               other:urlname=\"ids\"                    other:supportedoperators=\"=,IN\"    other:jsontype=\"array\"        desc=\"kintone アプリケーションのアプリID。\"     key=\"true\"    />");
    appsScript.append("        <attr name=\"Code\"               xs:type=\"string\"         other:internalcolumnname=\"codes\"             other:urlname=\"codes\"                  other:supportedoperators=\"=,IN\"    other:jsontype=\"array\"        desc=\"アプリのアプリコード。アプリの設定でアプリコードが設定されていない場合は空になります。\"            columnsize=\"64\" />");
    appsScript.append("        <attr name=\"Name\"               xs:type=\"string\"         other:internalcolumnname=\"name\"              other:urlname=\"name\"                   other:supportedoperators=\"LIKE\"                                  desc=\"アプリの名前。ローカライズの設定が使われている場合、このカラムはこのAPI を使用しているkintone ユーザーの言語設定に従ってローカライズされた名前を返します。\"/>");
    appsScript.append("        <attr name=\"Description\"        xs:type=\"string\"                                                                                                                                                              desc=\"アプリの説明。ローカライズの設定が使われている場合、このカラムはこのAPI を使用しているkintone ユーザーの言語設定に従ってローカライズされたアプリの説明を返します。\"     />");
    appsScript.append("        <attr name=\"SpaceId\"            xs:type=\"string\"         other:internalcolumnname=\"spaceIds\"          other:urlname=\"spaceIds\"               other:supportedoperators=\"=,IN\"    other:jsontype=\"array\"        desc=\"アプリがスペース内で作成された場合、このカラムはスペースID を返します。そうでない場合はnull を返します。\"     />");
    // The description attribute is opened on this line and only closed on the next append, so the
    // two literals must stay adjacent and in this order, or the attribute quote and element would
    // be left unterminated.
    appsScript.append("        <attr name=\"ThreadId\"           xs:type=\"string\"                                                                                                                                                              desc=\"アプリがスペース内で作成された場合、このカラムはアプリが属するスペースのスレッドのスレッドID を返します。ユーザーインターフェースの設定をクラシックデザインに変更していないユーザーは、スペース内でアプリが作成される際、アプリ");
    // This piece carries on the ThreadId description without a leading space, so the joined text
    // runs straight on from the word ending the previous literal.
    appsScript.append("は自動的にスペースの最初のスレッドに属します。クラシックデザインを使用しているユーザーは、スペーススペシフィックではなく、スレッドスペシフィックなアプリを作成することができます。アプリがスペースで作成されなかった場合は、null が返されます。\"     />");
    appsScript.append("        <attr name=\"CreatedAt\"          xs:type=\"datetime\"                                                                                                                                                            desc=\"アプリが作成された日付。\"     />");
    // Unlike the columns above, which use urlname, the creator and modifier columns map through
    // xpath expressions under json/apps.
    appsScript.append("        <attr name=\"CreatorCode\"        xs:type=\"string\"         other:internalcolumnname=\"creator_code\"      other:xpath=\"json/apps/creator/code\"                                                                    desc=\"作成したユーザーのログイン名。停止ユーザーおよび削除ユーザーの場合は何も返されません。\"     />");
    appsScript.append("        <attr name=\"CreatorName\"        xs:type=\"string\"         other:internalcolumnname=\"creator_name\"      other:xpath=\"json/apps/creator/name\"                                                                    desc=\"作成したユーザーの表示名。停止ユーザーおよび削除ユーザーの場合は何も返されません。\"     />");
    appsScript.append("        <attr name=\"ModifiedAt\"         xs:type=\"datetime\"                                                                                                                                                            desc=\"アプリが最後に変更された日付。\"     />");
    appsScript.append("        <attr name=\"ModifierCode\"       xs:type=\"string\"         other:internalcolumnname=\"modifier_code\"     other:xpath=\"json/apps/modifier/code\"                                                                   desc=\"最後に更新したユーザーのログイン名。停止ユーザーおよび削除ユーザーの場合は何も返されません。\"     />");
    appsScript.append("        <attr name=\"ModifierName\"       xs:type=\"string\"         other:internalcolumnname=\"modifier_name\"     other:xpath=\"json/apps/modifier/name\"                                                                   desc=\"最後に更新したユーザーの表示名。停止ユーザーおよび削除ユーザーの場合は何も返されません。\"     />");
    appsScript.append("        <attr name=\"Alias\"              xs:type=\"string\"                                                                                                                                                              desc=\"The alias name of the App.\"     />");
    appsScript.append("     </rsb:info>");
    // The apps script sets RepeatElementXPath to /json/apps before its GET section; the comments
    // script below sets no such value.
    appsScript.append("        <rsb:set attr=\"RepeatElementXPath\" value=\"/json/apps\" />");
    // The apps script defines only a GET section, so GET is the only method its text provides; the
    // comments script defines GET, POST and DELETE sections.
    appsScript.append("        <rsb:script method=\"GET\">");
    appsScript.append("        <rsb:call op=\"kintoneadoSelect\" output=\"out\">");
    appsScript.append("            <rsb:push item=\"out\"/>");
    appsScript.append("        </rsb:call>");
    appsScript.append("    </rsb:script>                ");
    appsScript.append("</rsb:script>");
    // Storing under "APPS.RSD" includes the suffix, so a lookup for "apps.rsd" matches after
    // upper-casing, while "Apps" alone does not and returns null.
    kintoneScripts.put("APPS.RSD",appsScript.toString());
    // toString has already produced a separate String for the map, so clearing the builder here
    // does not alter the stored script.
    appsScript.setLength(0);
    
    //コメントの一覧
    StringBuilder commentsScript = new StringBuilder();
    commentsScript.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
    commentsScript.append("    <rsb:info title=\"Comments\" description=\"kintone で利用可能なコメントをクエリします。\">");
    // Id is read-only and not required, while AppId and RecordId below are writable and required;
    // all three carry key="true", so the comment key combines three columns.
    commentsScript.append("        <attr name=\"Id\"                 xs:type=\"integer\"     readonly=\"true\"       required=\"false\"   other:supportedoperators=\"=\"                other:internalcolumnname=\"comment\"        other:urlname=\"comment\"     desc=\"コメントID。\"     key=\"true\" />");
    commentsScript.append("        <attr name=\"AppId\"              xs:type=\"integer\"     readonly=\"false\"      required=\"true\"    other:supportedoperators=\"=\"                other:internalcolumnname=\"app\"            other:urlname=\"app\"         desc=\"アプリID。\"         key=\"true\"/>");
    commentsScript.append("        <attr name=\"RecordId\"           xs:type=\"integer\"     readonly=\"false\"      required=\"true\"    other:supportedoperators=\"=\"                other:internalcolumnname=\"record\"         other:urlname=\"record\"      desc=\"レコードID。\"      key=\"true\"/>");
    // Text maps through an xpath under /json/comment and a urlname of "text"; it is writable and
    // required like AppId and RecordId.
    commentsScript.append("        <attr name=\"Text\"               xs:type=\"string\"      readonly=\"false\"      required=\"true\"    other:xpath=\"/json/comment/text\"            other:urlname=\"text\"        desc=\"改行コードを含むコメント。\"/>");
    commentsScript.append("        <attr name=\"CreatorCode\"        xs:type=\"string\"      readonly=\"true\"       required=\"false\"   other:xpath=\"/json/comments/creator/code\"   other:internalcolumnname=\"creator_code\"                               desc=\"コメント作成者のユーザーコード（ログイン名）。\"     />");
    commentsScript.append("        <attr name=\"CreatorName\"        xs:type=\"string\"      readonly=\"true\"       required=\"false\"   other:xpath=\"/json/comments/creator/name\"                                            other:internalcolumnname=\"creator_name\"                               desc=\"コメント作成者のユーザー名（表示名）。\"     />");
    commentsScript.append("        <attr name=\"CreatedAt\"          xs:type=\"datetime\"    readonly=\"true\"       required=\"false\"                                                                                                                     desc=\"コメントの作成日時。\"     />");
    // MentionsAggregate declares both an aggregate path under /json/comments and an xpath under
    // /json/comment, and it is the only writable column here that is not required.
    commentsScript.append("        <attr name=\"MentionsAggregate\"  xs:type=\"string\"      readonly=\"false\"      required=\"false\"   other:aggregate=\"/json/comments/mentions\"   other:xpath=\"/json/comment/mentions\"       other:urlname=\"mentions\"   desc=\"メンションされたユーザーの情報を含む配列。\"     />");
    commentsScript.append("    </rsb:info>");
    // Each rsb:script method section names the operation called for that HTTP-style method and
    // pushes the call's "out" item as the result.
    commentsScript.append("        <rsb:script method=\"GET\">");
    commentsScript.append("        <rsb:call op=\"kintoneadoSelect\" output=\"out\">");
    commentsScript.append("            <rsb:push item=\"out\"/>");
    commentsScript.append("        </rsb:call>");
    commentsScript.append("    </rsb:script>        ");
    // The POST section calls an insert operation, giving the comments script an insert path that
    // the apps script has no section for.
    commentsScript.append("    <rsb:script method=\"POST\">");
    commentsScript.append("        <rsb:call op=\"kintoneadoInsert\" output=\"out\">");
    commentsScript.append("            <rsb:push item=\"out\"/>");
    commentsScript.append("        </rsb:call>");
    commentsScript.append("    </rsb:script>");
    // DELETE is the last section; the comments script has no MERGE section, while SYS_DATA.RSD
    // defines one for updates.
    commentsScript.append("    <rsb:script method=\"DELETE\">");
    commentsScript.append("        <rsb:call op=\"kintoneadoDelete\" output=\"out\">");
    commentsScript.append("            <rsb:push item=\"out\"/>");
    commentsScript.append("        </rsb:call>");
    commentsScript.append("    </rsb:script>                ");
    commentsScript.append("</rsb:script>");
    // The key is upper case to match getScript's normalisation, so "comments.rsd" and
    // "Comments.Rsd" both find this entry.
    kintoneScripts.put("COMMENTS.RSD",commentsScript.toString());
    // As with the apps builder, the stored String does not depend on the builder afterwards, so
    // resetting it leaves the map entry intact.
    commentsScript.setLength(0);
    
    
    // SYS_CONNECT.RSD
    kintoneScripts.put("SYS_CONNECT.RSD",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"Sys_Connect\" description=\"これは、接続をテストするためのシステムテーブルです。\">" +
      "  </rsb:info>" +
      "  " +
      "  <rsb:call op=\"kintoneadoTestConnection\">" +
      "    <rsb:push />" +
      "  </rsb:call>" +
      "</rsb:script>");
    
    
    // SYS_DATA.RSD
    kintoneScripts.put("SYS_DATA.RSD",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"Sys_Data\" description=\"これはシステムテーブルです。\">" +
      "    <input name=\"*\"         desc=\"入力はテーブルに依存します。\" />" +
      "    <input name=\"Table\"     desc=\"テーブル名。\" required=\"true\" />" +
      "  </rsb:info>" +
      "  " +
      "  <rsb:script method=\"GET\">" +
      "    <rsb:push op=\"kintoneadoSelect\" input=\"_input\"/>" + 
      "  </rsb:script>" +
      
      "  <rsb:script method=\"POST\">" +
      "    <rsb:push op=\"kintoneadoInsert\" input=\"_input\"/>" + 
      "  </rsb:script>" +
      
      "  <rsb:script method=\"MERGE\">" +
      "    <rsb:push op=\"kintoneadoUpdate\" input=\"_input\"/>" + 
      "  </rsb:script>" +
      "  " +
      "  <rsb:script method=\"DELETE\">" +
      "    <rsb:push op=\"kintoneadoDelete\" input=\"_input\"/>" + 
      "  </rsb:script>" +
      
      
            
      "  </rsb:script>");
    
    // SYS_INDEXES.RSD
    kintoneScripts.put("SYS_INDEXES.RSD",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"Sys_Indexes\" description=\"これは、テーブルのインデックスをリストするシステムテーブルです。\">" +
      "    <attr name=\"IndexName\"                    desc=\"インデックス名。\" />" +
      "    <attr name=\"ColumnName\"                   desc=\"カラム名。\" />" +
      "    <attr name=\"CatalogName\"                  desc=\"カタログ名。\" />" +
      "    <attr name=\"SchemaName\"                   desc=\"スキーマ名。\" />" +
      "    <attr name=\"TableName\"                    desc=\"テーブル名。\" />" +
      "    <attr name=\"IsUnique\"   xs:type=\"boolean\" desc=\"インデックス値が一意であるかどうかを示します。\"/>" +
      "    <attr name=\"IsPrimary\"  xs:type=\"boolean\" desc=\"カラムが主キーかどうかを示します。\"  />" +
      "    <attr name=\"Type\"                         desc=\"カラムの型。\" />" +
      "    <attr name=\"SortOrder\"                    desc=\"インデックスの照合に使用される順序。\" />" +
      "    " +
      "    <input name=\"TableName\" desc=\"インデックスをリストするテーブルの名前。\" />" +
      "  </rsb:info>" +
      "  <rsb:push op=\"coreListIndexes\" />" +
      "</rsb:script>");
    
    //SYS_TABLECOLUMNS.RSD
    kintoneScripts.put("SYS_TABLECOLUMNS.RSD",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"Sys_TableColumns\" description=\"これは、テーブルカラムのメタデータをリストするシステムテーブルです。\">" +
      "    <attr name=\"ColumnName\"         desc=\"カラム名。\" />" +
      "    <attr name=\"IsKey\"              desc=\"カラムがキーかどうか。\"                                  xs:type=\"boolean\" />" +
      "    <attr name=\"SystemDataType\"     desc=\"カラムのデータ型。\" />" +
      "    <attr name=\"IsReadOnly\"         desc=\"カラムが読み取り専用かどうか。\"                              xs:type=\"boolean\" />" +
      "    <attr name=\"IsNullable\"         desc=\"カラムがnullable かどうか。\"                               xs:type=\"boolean\" />" +
      "    <attr name=\"IsDBGenerated\"      desc=\"kintone 内でカラムがデフォルト値を持つかどうか。\"      xs:type=\"string\" />" +
      "    <attr name=\"Description\"        desc=\"カラムの説明。\" />" +
      "" +
      "    <input name=\"TableName\" desc=\"説明するテーブルの名前。\" />" +
      "  </rsb:info>" +
      "    <rsb:call op=\"kintoneadoListColumns\">" +
      "    <rsb:push/>" + 
      "   </rsb:call>" +
      "</rsb:script>");
    
    //SYS_TABLES.RSD
    kintoneScripts.put("SYS_TABLES.RSD",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"Sys_Tables\" description=\"これは、テーブルのリストを提供するシステムテーブルです。\">" +
      "    <attr name=\"Id\"             desc=\"テーブルのID。\" />" +
      "    <attr name=\"SchemaName\"     desc=\"スキーマの名前。\" />" +
      "    <attr name=\"CatalogName\"    desc=\"カタログの名前。\" />" +
      "    <attr name=\"TableType#\"      desc=\"テーブルの型。\"  />" +
      "    <attr name=\"TableName\"      desc=\"テーブルの名前。\" />" +
      "    <attr name=\"Description\"    desc=\"テーブルの説明。\" />" +
      "  </rsb:info>" +
      "    <rsb:call op=\"kintoneadoListTables\" >" +
      "    <rsb:push />" +
      "  </rsb:call>" +
      "</rsb:script>");
    
    // AppsDeployStatus
    kintoneScripts.put("APPSDEPLOYSTATUS.RSB",
     "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"AppsDeployStatus\" description=\"アプリの展開ステータスを取得します。\">" +
      "    <input name=\"AppIds\"         required=\"true\"   desc=\"アプリのID。ID のカンマ区切りリストの場合もあります。\" />" +
      "    <input name=\"GuestSpaceId\"                     desc=\"このパラメータは、ゲストスペース内のアプリで使用します。接続文字列にプロパティGuestSpaceId が指定されている場合は、このパラメータを追加しないでください。\"/>" +
      "    <output name=\"AppId\"                           description=\"アプリのID。\"/>" +
      "    <output name=\"Status\"                          description=\"アプリのステータス。\"/>" +
      "  </rsb:info>" +
      "  <rsb:set attr=\"operationname\" value=\"AppsDeployStatus\" />" + 
      "  <rsb:call op=\"kintoneadoExecuteOperation\"  out=\"toout\">" +
      "    <rsb:push item=\"toout\" />" +
      "  </rsb:call>" + 
      "</rsb:script>");
            
    // CreateApp
    kintoneScripts.put("CREATEAPP.RSB",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "    <rsb:info title=\"CreateApp\"  description=\"アプリを作成します。\">" +
      "    <input name=\"Name\"           required=\"true\"    desc=\"アプリケーションの名前を64文字未満で指定します。\" />" +
      "    <input name=\"Space\"                             desc=\"スペースのID。接続文字列にプロパティGuestSpaceId が設定されている場合は、このパラメータを指定しないでください。\"/>" +
      "    <input name=\"ThreadId\"                          desc=\"スレッドのID。これはSpace パラメータ、または接続プロパティ内のGuestSpaceId が指定されている場合は、必須です。\"/>" +
      "    <input name=\"IsGuestSpace\"                      desc=\"これは、Space パラメータが通常のスペースかゲストスペースかを示すboolean 値です。true に設定するとゲストスペースとして作成します。\"        default=\"false\"     xs:type=\"boolean\"  />" +
      "    <output name=\"AppId\"                            description=\"アプリのID。\"/>" +
      "    <output name=\"Revision\"                         description=\"アプリの改訂。\"/>" +
      "    <output name=\"Success\"                          description=\"処理が成功したかどうかを示すboolean。\"/>" +
      "    </rsb:info>         " +
      "    <rsb:set attr=\"operationname\"   value=\"CreateApp\" />" +
      "    <rsb:set attr=\"constraintType\"  value=\"insert\" />" +
      "    " +
      "    <rsb:call op=\"kintoneadoExecuteOperation\"  out=\"toout\">" +
      "        <rsb:push item=\"toout\" />" +
      "    </rsb:call>" +
      "        " +
      "</rsb:script>");
      
    // DeployApps
    kintoneScripts.put("DEPLOYAPPS.RSB",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"DeployApps\"  description=\"アプリをデプロイします。\">" +
      "    <input name=\"AppId#\"           required=\"true\"   desc=\"アプリID。ID のカンマ区切りリストの場合もあります。\" />" +
      "    <input name=\"Revision#\"                          desc=\"運用環境を反映する設定の改訂を指定します。指定された改訂版が最新でない場合は、リクエストは失敗します。\" />" +
      "    <input name=\"Revert\"                             desc=\"アプリケーション設定の変更をキャンセルしたい場合は、true に設定します。\"            xs:type=\"boolean\"          default=\"false\" />" +
      "    <input name=\"GuestSpaceId\"                       desc=\"このパラメータは、ゲストスペース内のアプリで使用します。接続文字列にプロパティGuestSpaceId が指定されている場合は、このパラメータを追加しないでください。\"/>" +
      "    <output name=\"Success\"                           description=\"処理が成功したかどうかを示すboolean。\"/>" +
      "  </rsb:info>" +
      "  <rsb:set attr=\"operationname\"   value=\"DeployApps\" />" +
      "\t<rsb:set attr=\"constraintType\"  value=\"update,upsert\" />" +
      "\t" +
      "  <rsb:call op=\"kintoneadoExecuteOperation\"  out=\"toout\">" +
      "    <rsb:push item=\"toout\" />" +
      "  </rsb:call>" + 
      "</rsb:script>");
    
    // DownloadFile
    kintoneScripts.put("DOWNLOADFILE.RSB",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"DownloadFile\"  description=\"アプリの添付ファイルフィールドからファイルをダウンロードします。\">" +
      "    <input name=\"FileKey\"        description=\"ファイルのID。\"     required=\"true\"                              />" +
      "     <input name=\"LocalPath\"      description=\"ファイルの保存先のローカルパス。\" />" +
      "     <input name=\"FileName\"       description=\"ファイルの保存先のファイル名。\" />" +
      "     <input name=\"GuestSpaceId\"   description=\"このパラメータは、ゲストスペース内のドキュメントで使用します。接続文字列にプロパティGuestSpaceId が指定されている場合は、このパラメータを追加しないでください。\"/>" +
      "    <input name=\"Encoding\"       description=\"FileData のインプットエンコーディングタイプ。\"       values=\"NONE,BASE64\"   default=\"BASE64\"   />" +
      "    <input name=\"FileStream\"     description=\"ファイルデータが書き込まれる出力ストリームのインスタンス。LocalPath が指定されていない場合のみ使用されます。\"  streamoutput=\"true\" />" +
      "    <output name=\"FileData\"      description=\"LocalPath またはFileStream のインプットが空の場合は、File データを返します。\"                  />" +
      "    <output name=\"Success\"       description=\"処理が成功したかどうかを示すboolean。\"        />" +
      "  </rsb:info>" +
      "  <rsb:set attr=\"operationname\" value=\"DownloadFile\" />" +
      "  <rsb:call op=\"kintoneadoExecuteOperation\"  out=\"toout\">" +
      "    <rsb:push item=\"toout\" />" +
      "  </rsb:call>" + 
      "</rsb:script>");
          
    // UpdateAssignees
    kintoneScripts.put("UPDATEASSIGNEES.RSB",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"UpdateAssignees\"   description=\"アサイニーを更新します。\">" +
      "    <input name=\"AppId\"         required=\"true\"     description=\"アプリID。\"/>" +
      "     <input name=\"RecordId\"      required=\"true\"     description=\"レコードID。\"/>" +
      "     <input name=\"Assignees\"     required=\"true\"     description=\"アサイニーのユーザーコード。空の場合は、どのユーザーにも割り当てられません。アサイニーの最大数は100です。\"/>" +
      "     <input name=\"Revision\"                          description=\"アサイニー更新前のレコードの改訂番号。指定された改訂が最新版でない場合は、リクエストはエラーになります。\"/>" +
      "     <input name=\"GuestSpaceId\"                      description=\"このパラメータは、ゲストスペース内のアプリで使用します。接続文字列にプロパティGuestSpaceId が指定されている場合は、このパラメータを追加しないでください。\"/>" +
      "    <output name=\"Success\"                          description=\"処理が成功したかどうかを示すboolean。\"/>" +
      "    <output name=\"Revision\"                         description=\"ステータス更新後のレコードの改訂番号。改定番号は2ずつ増加します。これは、アクションの実行およびステータスの更新の2つのオペレーションが実行されるためです。\"/>" +
      "  </rsb:info>" +
      "  <rsb:set attr=\"operationname\"   value=\"UpdateAssignees\" />" +
      "\t<rsb:set attr=\"constraintType\"  value=\"update,upsert\" />" +
      "\t" +
      "  <rsb:call op=\"kintoneadoExecuteOperation\"  out=\"toout\">" +
      "    <rsb:push item=\"toout\" />" +
      "  </rsb:call>" + 
      "</rsb:script>");
          
    // UpdateStatus
    kintoneScripts.put("UPDATESTATUS.RSB",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"UpdateStatus\"    description=\"アプリのレコードのステータスを更新します。\">" +
      "    <input name=\"AppId\"         required=\"true\"     description=\"アプリID。\"/>" +
      "     <input name=\"RecordId#\"     required=\"true\"     description=\"レコードID。\"/>" +
      "     <input name=\"Action#\"       required=\"true\"     description=\"実行したいアクションの名前。アクションの複数トランザクションの適用にローカリゼーション機能が使われている場合は、API を実行するユーザーの言語設定でアクション名を指定します。\"/>" +
      "     <input name=\"Assignee#\"                         description=\"次のアサイニー。アサイニーのログイン名を指定します。\"/>" +
      "     <input name=\"Revision#\"                         description=\"ステータス更新前のレコードの改訂番号。指定された改訂が最新版でない場合は、リクエストはエラーになります。\"/>" +
      "     <input name=\"GuestSpaceId\"                      description=\"このパラメータは、ゲストスペース内のアプリで使用します。接続文字列にプロパティGuestSpaceId が指定されている場合は、このパラメータを追加しないでください。\"/>" +
      "    <output name=\"Success\"                          description=\"処理が成功したかどうかを示すboolean。\"/>" +
      "    <output name=\"Id\"                               description=\"レコードID。\"        />" +
      "    <output name=\"Revision\"                         description=\"ステータス更新後のレコードの改訂番号。改定番号は2ずつ増加します。これは、アクションの実行およびステータスの更新の2つのオペレーションが実行されるためです。\"/>" +
      "  </rsb:info>" +
      "  <rsb:set attr=\"operationname\"   value=\"UpdateStatus\" />" +
      "  <rsb:set attr=\"constraintType\"  value=\"update,upsert\" />" +
      "  " +
      "  <rsb:call op=\"kintoneadoExecuteOperation\"  out=\"toout\">" +
      "    <rsb:push item=\"toout\" />" +
      "  </rsb:call>" + 
      "</rsb:script>");
	      
    // UploadFile
    kintoneScripts.put("UPLOADFILE.RSB",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"UploadFile\" description=\"kintone にドキュメントをアップロードします。\">" +
      "      <input name=\"FullPath\"                           description=\"アップロードするドキュメントへの完全パス。FileData が指定されていない場合、このフィールドには値が必要です。\" />" +
      "    <input name=\"FileData\"                           description=\"FullPath インプットが空の場合は、BASE64エンコードされたFileData を入力してください。\" />" +
      "    <input name=\"FileName\"                           description=\"ドキュメントに付ける名前。何も指定しない場合は、FullPath インプットに指定したファイル名が使用されます。\"/>" +
      "        <input name=\"ContentType\"                        description=\"ファイルのコンテンツタイプ。\"   />" +
      "    <input name=\"GuestSpaceId\"                       description=\"このパラメータは、ゲストスペース内のドキュメントで使用します。接続文字列にプロパティGuestSpaceId が指定されている場合は、このパラメータを追加しないでください。\"/>" +
      "    <input name=\"Content\"                            description=\"FullPath が指定されていない場合にアップロードするInputStream としてのコンテンツ。\"      streaminput=\"true\"   />" +
      "    <input name=\"AttachToApp\"                        description=\"このパラメータは、boolean 型でデフォルトはfalse です。アプリの添付ファイルフィールドにファイルを添付するために使用します。\" />" +
      "    <input name=\"UploadedFileKey\"                    description=\"アップロードされたファイルのID。AttachToApp がtrue に設定され、Content、FileData、またはFullPath が指定されていない場合に必須です。\" />" +
      "    <input name=\"AppId\"                              description=\"kintone のアプリID。AttachToApp がtrue に設定されている場合に必須です。\"/>" +
      "    <output name=\"FileKey\"                           desc=\"アップロードされたファイルのID。\"/>" +
      "    <output name=\"Success\"                           desc=\"処理が成功したかどうか。\"/>" +
      "    <output name=\"Id\"                                desc=\"アップロードされたファイルのレコードID。attach パラメータでリクエストをフィルタリングした場合に返されます。\"/>" +
      "    <output name=\"Revision\"                          desc=\"ステータス更新後のレコードの改訂番号。改定番号は2ずつ増加します。これは、アクションの実行およびステータスの更新の2つのオペレーションが実行されるためです。attach パラメータでリクエストをフィルタリングした場合に返されます。\"/>" +
      "  </rsb:info>" +
      "  <rsb:set attr=\"operationname\"    value=\"UploadFile\" />" +
      "  <rsb:set attr=\"constraintType\"   value=\"insert\" />" +
      "  " +
      "  <rsb:call op=\"kintoneadoExecuteOperation\"  out=\"toout\">" +
      "    <rsb:push item=\"toout\" />" +
      "  </rsb:call>" +
      "</rsb:script>");
            

    // activateLicense
    kintoneScripts.put("SYS_ACTIVATELICENSE.RSB",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"SYS_ACTIVATELICENSE\" description=\"\" other:ishidden=\"true\">" +
      "    <input name=\"ProductKey\"   required =\"true\"     desc=\"The product key to be activated.\"/>" +
      "    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
      "  </rsb:info>" +
      "  <rsb:push op=\"coreInstallLicense\"/>" +
      "</rsb:script>");
    
    // clearCache
    kintoneScripts.put("SYS_CLEARMETADATACACHE.RSB",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"SYS_CLEARMETADATACACHE\" description=\"\" other:ishidden=\"true\">" +
      "    <input name=\"CacheType\" desc=\"The cache type.\" values=\"All,Tables,Views,TableColumns,Procedures,ProcedureParameters\" />" +
      "    <input name=\"Name\" desc=\"The table or procedure name.\"/>" +
      "  </rsb:info>" +
      "  <rsb:push op=\"coreClearMetadataCache\"/>" +
      "</rsb:script>");
    
    // installtrial
    kintoneScripts.put("SYS_INSTALLTRIALLICENSE.RSB",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"SYS_INSTALLTRIALLICENSE\" description=\"\" other:ishidden=\"true\">" +
      "    <input name=\"Name\"         required =\"true\"     desc=\"The user name.\"/>" +
      "    <input name=\"Email\"        required =\"true\"     desc=\"The user email address.\"/>" +
      "    <input name=\"FileLocation\" required =\"true\"     desc=\"The location to store the license file.\"/>" +
      "  </rsb:info>" +
      "  <rsb:push op=\"coreInstallLicense\"/>" +
      "</rsb:script>");
    
    // ExtensionColumns
    kintoneScripts.put("SYS_EXTENSIONCOLUMNS.RSD",
    "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
      "  <rsb:info title=\"sys_extensionColumns\" description=\"A list of extension columns\" other:isinternal=\"true\">" +
      "    <attr name=\"NextPageToken\" xs:type=\"string\" columnsize=\"255\" description=\"The token of the next page data.\" other:extension=\"api_call\" />" +
      "  </rsb:info>" +
      "</rsb:script>");
    
    
  }

  /**
   * Starts as a private empty table, so a catalog built for an unknown name answers every lookup
   * with null and lists no names. forName replaces it with the shared inner table for a known
   * name; no copy is taken, so every catalog for "Kintone" reads the same table.
   */
  private Hashtable<String,String> scripts = new Hashtable<String,String>();
  
  /**
   * Keeping the constructor private forces all construction through forName, which is where the
   * scripts table is attached.
   */
  private KintoneScriptCatalog() { }
  
  /**
   * This method is used to get the source of a script by name.
   * @param name Name of the script to get.
   * @return String containing the source of the script, null if not found.
   */
  public String getScript(String name) {
    // The lookup starts from null so that every path that finds nothing returns the same value.
    String ret = null;
    // A null name returns null here rather than failing, because calling toUpperCase on null would
    // throw a NullPointerException. An empty name also returns null, since no stored key is empty.
    if (name == null || name.length()==0) {
      return ret;
    }
    // Upper-casing makes the lookup case-insensitive against keys stored in upper case;
    // "createapp.rsb" becomes "CREATEAPP.RSB" and finds the CreateApp script.
    String upperName = name.toUpperCase();
    // Hashtable accepts no null values, so a stored key always maps to a real script, and a null
    // result can only mean the name is absent.
    if (this.scripts.containsKey(upperName)) {
      ret = this.scripts.get(upperName);
    }
    return ret;
  }

  /**
   * This method is used to check if the catalog has the 
   * specified script.
   * @param name Name of the script.
   * @return true if the script is in the catalog, otherwise false. 
   */
  public boolean hasScript(String name) {
    // Works because getScript returns null only when nothing is stored, so this inherits its
    // rules: case-insensitive matching, and false for a null or empty name.
    return getScript(name) != null;
  }
  
  /**
   * This method is used to list the names of the scripts
   * in the catalog.
   * @return The names of the scripts in the catalog.
   */
  public String[] listScriptNames() {
    // Names come from the backing Hashtable's key enumeration, so they appear in the stored
    // upper-case form and in no guaranteed order.
    Enumeration<String> e = scripts.keys();
    // The array is sized from the current entry count; for the Kintone catalog that is 18, and for
    // a catalog built from an unknown name it is 0, giving an empty array rather than null.
    String[] names = new String[scripts.size()];
    // The loop is driven by the enumeration rather than by the index, and i only tracks the next
    // free slot; with no mutating methods on this class, the key count matches the array length.
    for (int i=0;e.hasMoreElements();i++) {
      names[i] = e.nextElement();
    }
    return names;
  }

  /**
   * This method is used to get the Kintone catalog.
   * @return The catalog of Kintone scripts.
   * @throws CatalogException 
   */
  public static KintoneScriptCatalog forKintone() throws CatalogException {
    // Passes the mixed-case literal "Kintone", which forName upper-cases to "KINTONE", the key
    // registered in the static initializer. Each call returns a new wrapper over the same shared
    // table.
    return KintoneScriptCatalog.forName("Kintone");
  }

  /**
   * This method is used to get an existing in-code script catalog.
   * @return The requested script catalog, or an empty one if the name is unknown.
   * @throws CatalogException 
   */
  public static KintoneScriptCatalog forName(String name) throws CatalogException {
    // The name is upper-cased before the lookup, matching how catalog keys are stored. A null name
    // throws a NullPointerException from this call before any catalog is built.
    String upperName = name.toUpperCase();
    // A fresh instance is created even when the name is unknown, so callers always get a usable
    // catalog and only see misses as null from getScript.
    KintoneScriptCatalog catalog = new KintoneScriptCatalog();
    // Catalog-name matching is case-insensitive, so "kintone", "Kintone" and "KINTONE" all resolve
    // to the same inner table.
    if (catalogs.containsKey(upperName)) {
      // Assigns a reference to the shared inner table, so every catalog for the same name reads
      // the same entries.
      catalog.scripts = catalogs.get(upperName);
    }
    return catalog;
  }

}
