/*
 * Converts any object to bytes by Hessian2 serialization wrapped in GZIP compression, and back
 * again. encode turns null into an empty array and decode turns a null or empty array into null,
 * so null survives a round trip. IO and decoding failures are rethrown as ScriptException.
 */
package kd.sdk.kingscript.debug.util;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.sdk.kingscript.exception.ScriptException;

@SuppressWarnings("unchecked")
public class KingScriptUtil {

    public static byte[] encode(Object object) {
        if (object == null) {
            return new byte[0];
        }
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
             GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
            Hessian2Output hessian2Output = new Hessian2Output(gzipOutputStream);
            hessian2Output.writeObject(object);
            // Flushing and closing the Hessian writer before finish pushes every serialized byte
            // into the GZIP stream, so the GZIP trailer follows the full payload.
            hessian2Output.getBytesOutputStream().flush();
            hessian2Output.close();
            gzipOutputStream.finish();
            // Read inside the try, after finish, so the array holds a complete GZIP stream.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new ScriptException("encode error", e);
        }
    }

    public static <T> T decode(byte[] object) {
        if (object == null || object.length == 0) {
            return null;
        }
        try (InputStream inputStream = new ByteArrayInputStream(object);
             GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream)) {
            Hessian2Input hi = new Hessian2Input(gzipInputStream);
            // The cast is unchecked, so a wrong T fails at the caller, not here.
            T obj = (T) hi.readObject();
            hi.close();
            return obj;
        } catch (Exception e) {
            throw new ScriptException("decode error", e);
        }
    }
}
