package CyvoVel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * DownloadFile: fetches the file of a FileKey (GET file.json) and writes its bytes to LocalPath (a
 * file, or a directory the file goes into as FileName, else as its key), or else to the FileStream
 * the call was given, or else gives them as FileData (BASE64 by default, or with Encoding NONE as
 * UTF-8 text).
 */
public class DownloadFileHandler implements ActionHandler {

  @Override
  public void handle(ExecutionContext ctx) throws CatalogException {
    String fileKey = ctx.getInputValue("FileKey");
    // The key is URL-encoded so that characters such as & or = stay inside the parameter.
    String url = ExecuteOperation.apiUrl(ctx, KintoneApiHelper.FILE_JSON_PATH) + "?fileKey="
        + URLEncoder.encode(fileKey, StandardCharsets.UTF_8);
    // The whole file is held in memory before it goes anywhere.
    byte[] data = ExecuteOperation.send(ctx, url, "GET", null, null).getBytes();
    String localPath = ctx.getInputValue("LocalPath");
    Object stream = ctx.getObject("FileStream");
    try {
      if (!PlatformUtils.isNullOrEmpty(localPath)) {
        Path target = Path.of(localPath);
        // A directory takes FileName, or the key when FileName is empty. Any other path is the
        // file itself, and an existing file is overwritten.
        if (Files.isDirectory(target)) {
          target = target.resolve(PlatformUtils.defaultIfEmpty(ctx.getInputValue("FileName"), fileKey));
        }
        Files.write(target, data);
      } else if (stream instanceof OutputStream) {
        ((OutputStream) stream).write(data);
        ((OutputStream) stream).flush();
      } else {
        ctx.setOutputValue("FileData", "NONE".equalsIgnoreCase(ctx.getInputValue("Encoding"))
            ? new String(data, StandardCharsets.UTF_8) : Base64.getEncoder().encodeToString(data));
      }
    } catch (IOException e) {
      throw new CatalogException("DownloadFile", "The file cannot be written: " + ExceptionUtil.getMessage(e), e);
    }
    // Set only after the bytes went out; a write error throws before this.
    ctx.setOutputValue("Success", "true");
    ctx.flushRow();
  }
}
