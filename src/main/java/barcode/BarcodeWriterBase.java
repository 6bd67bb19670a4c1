/*
 * Base for QR encoders: encode passes the text, a fixed QR_CODE format, the current width and
 * height, and the hints map to writer. A subclass must assign writer before encode is called, or
 * encode throws NullPointerException.
 */
package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.Writer;

import net.glxn.qrgen.core.image.ImageType;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

public abstract class BarcodeWriterBase {
    protected final HashMap hints;
    protected int width;
    protected int height;
    protected ImageType format;
    protected Writer writer;

    public BarcodeWriterBase() {
        hints = new HashMap();
        // Defaults are a 125 by 125 matrix and an empty hints map; format starts as PNG but encode
        // never reads it.
        width = 125;
        height = 125;
        format = ImageType.PNG;
    }

    public BitMatrix encode(String contents) throws WriterException {
        return writer.encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
    }
}
