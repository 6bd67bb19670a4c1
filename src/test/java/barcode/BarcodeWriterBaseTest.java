package barcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.common.BitMatrix;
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
    }
}
