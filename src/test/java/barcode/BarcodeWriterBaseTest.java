/*
 * Gives the base class a QR writer through an instance initialiser, encodes a text at the default
 * size of 125 by 125, and decodes the matrix back with the zxing reader. The loop turns the matrix
 * into ARGB pixels row by row: pixel i is column i % 125 of row i / 125, black where the bit is
 * set.
 */
package barcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

public class BarcodeWriterBaseTest {

    @Test
    public void encodesAQrCodeOfTheDefaultSize() throws Exception {
        BarcodeWriterBase qr = new BarcodeWriterBase() {
            {
                writer = new QRCodeWriter();
            }
        };
        BitMatrix matrix = qr.encode("socio:1234");
        assertEquals(125, matrix.getWidth());
        assertEquals(125, matrix.getHeight());
        int[] pixels = new int[125 * 125];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = matrix.get(i % 125, i / 125) ? 0xFF000000 : 0xFFFFFFFF;
        assertEquals("socio:1234", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(125, 125, pixels)))).getText());
    }
}
