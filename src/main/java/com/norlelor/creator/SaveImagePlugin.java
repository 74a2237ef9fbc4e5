/*
 * Decodes a base64 image sent from the web page, re-encodes it as PNG and inserts it into the
 * shared image collection through MediaStore, returning the new content URI. Missing data,
 * undecodable bytes, a failed insert or stream, or any other exception rejects the call with a
 * message.
 */
package com.norlelor.creator;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * 把付款码图（base64 或 data URL）直接存到系统相册。
 */
@CapacitorPlugin(name = "SaveImage")
public class SaveImagePlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        String dataUrl = call.getString("data");
        String fileName = call.getString("name");
        if (dataUrl == null || dataUrl.isEmpty()) {
            call.reject("缺少图片数据");
            return;
        }

        try {
            // 去掉可能的 data:image/png;base64, 前缀
            String b64 = dataUrl;
            int comma = dataUrl.indexOf(',');
            // Only a string starting with "data:" that contains a comma is cut to the text after
            // the first comma; a bare base64 string is decoded whole.
            if (dataUrl.startsWith("data:") && comma > 0) {
                b64 = dataUrl.substring(comma + 1);
            }
            // Invalid base64 throws here and ends in the outer catch.
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bm == null) {
                call.reject("图片解析失败");
                return;
            }

            // 转成 PNG 字节（无损）
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Even a JPEG input is stored as PNG, matching the MIME type and file name; PNG
            // ignores the quality value.
            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] png = bos.toByteArray();

            // A name of "order1" yields "order1.png"; null or empty uses the default.
            String name = (fileName != null && !fileName.isEmpty()) ? fileName : "付款码";
            String displayName = name + ".png";

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // On Android 10 and later the file goes under Pictures/秒客来 and is marked pending while
            // written; older versions set neither column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/秒客来");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }

            Uri uri = getContext().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                call.reject("无法创建图片文件");
                return;
            }
            OutputStream os = getContext().getContentResolver().openOutputStream(uri);
            if (os == null) {
                call.reject("无法写入图片");
                return;
            }
            try (os) {
                os.write(png);
                os.flush();
            } catch (Exception e) {
                // Removes the inserted row so a failed write leaves no empty entry, then rethrows
                // to the outer catch.
                getContext().getContentResolver().delete(uri, null, null);
                throw e;
            }

            // Clearing the pending flag after the stream is closed makes the image visible to
            // other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContext().getContentResolver().update(uri, values, null, null);
            }

            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("path", uri.toString());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("保存失败：" + (e.getMessage() == null ? "未知错误" : e.getMessage()));
        }
    }
}
