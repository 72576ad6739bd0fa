package CyvoVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * UploadFile: uploads the bytes of FullPath, of FileData (BASE64) or of the Content stream to
 * Kintone (POST file.json, multipart) and gives the new FileKey. With AttachToApp the file (or the
 * one uploaded before, UploadedFileKey) goes into the first attachment field of a new record of the
 * app AppId, whose Id and Revision are given too.
 */
public class UploadFileHandler implements ActionHandler {

  @Override
  public void handle(ExecutionContext ctx) throws CatalogException {
    String fullPath = ctx.getInputValue("FullPath");
    String fileData = ctx.getInputValue("FileData");
    Object content = ctx.getObject("Content");
    String fileKey = ctx.getInputValue("UploadedFileKey");
    String appId = ctx.getInputValue("AppId");
    boolean attach = PlatformUtils.parseBoolean(ctx.getInputValue("AttachToApp"), false);
    byte[] data = null;
    try {
      // Only the first source given is read, in this order: FullPath, then FileData, then Content.
      if (!PlatformUtils.isNullOrEmpty(fullPath)) {
        data = Files.readAllBytes(Path.of(fullPath));
      } else if (!PlatformUtils.isNullOrEmpty(fileData)) {
        // The MIME decoder skips line breaks in the BASE64 text. Malformed input throws
        // IllegalArgumentException, which is caught below.
        data = Base64.getMimeDecoder().decode(fileData);
      } else if (content instanceof InputStream) {
        data = ((InputStream) content).readAllBytes();
      }
    } catch (IOException | IllegalArgumentException e) {
      throw new CatalogException("UploadFile", "The file cannot be read: " + ExceptionUtil.getMessage(e), e);
    }
    // Having no bytes is allowed only when a file uploaded before (UploadedFileKey) is to be
    // attached.
    if (data == null && (!attach || PlatformUtils.isNullOrEmpty(fileKey))) {
      throw new CatalogException("MissingInput", "The input FullPath, FileData or Content is required.");
    }
    // This is checked before the upload, so a request that must fail uploads nothing.
    if (attach && PlatformUtils.isNullOrEmpty(appId)) {
      throw new CatalogException("MissingInput", "The input AppId is required when AttachToApp is true.");
    }
    if (data != null) {
      // The name is FileName if given, else the last part of FullPath, else "file".
      String name = PlatformUtils.defaultIfEmpty(ctx.getInputValue("FileName"),
          PlatformUtils.isNullOrEmpty(fullPath) ? "file" : Path.of(fullPath).getFileName().toString());
      // The boundary is random, so it is unlikely to occur inside the file bytes.
      String boundary = "----" + UUID.randomUUID();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // A quote in the name is written as %22, so it cannot end the filename parameter early.
      body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
          + name.replace("\"", "%22") + "\"\r\nContent-Type: "
          + PlatformUtils.defaultIfEmpty(ctx.getInputValue("ContentType"), "application/octet-stream")
          + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      body.writeBytes(data);
      body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
      String answer = ExecuteOperation.send(ctx, ExecuteOperation.apiUrl(ctx, KintoneApiHelper.FILE_JSON_PATH), "POST",
          "multipart/form-data; boundary=" + boundary, body.toByteArray()).getText();
      try {
        // The new key replaces UploadedFileKey. It is null when the answer has no fileKey.
        fileKey = new ObjectMapper().readTree(answer).path("fileKey").asText(null);
      } catch (IOException e) {
        throw new CatalogException("UploadFile", "The answer is not valid JSON: " + ExceptionUtil.getMessage(e), e);
      }
    }
    ctx.setOutputValue("FileKey", fileKey);
    if (attach) {
      JsonWriter json = new JsonWriter();
      json.put("/json/app", appId, ValueFormat.NUMBER);
      String field = null;
      // The first field of type FILE in the answer's order is the one used.
      for (ParameterRecord f : ctx.execute(new KintoneJsonRequest(), ExecuteOperation.request(ctx,
          "app/form/fields.json", "GET", json.toString(), "/json/properties/*"))) {
        if (field == null && KintoneApiHelper.parseFieldType(f.get("type")) == KintoneApiHelper.FieldType.FILE) {
          field = f.get("code");
        }
      }
      if (field == null) {
        throw new CatalogException("UploadFile", "The app " + appId + " has no attachment field.");
      }
      // The same writer still holds /json/app, so the record body names the app.
      json.put("/json/record/" + field + "/value[0]/fileKey", fileKey);
      ParameterRecord[] rows = ctx.execute(new KintoneJsonRequest(), ExecuteOperation.request(ctx,
          KintoneApiHelper.RECORD_JSON_PATH, "POST", json.toString(), "/json"));
      // Id and Revision are null when the response gives no row.
      ctx.setOutputValue("Id", rows.length > 0 ? rows[0].get("id") : null);
      ctx.setOutputValue("Revision", rows.length > 0 ? rows[0].get("revision") : null);
    }
    ctx.setOutputValue("Success", "true");
    ctx.flushRow();
  }
}
