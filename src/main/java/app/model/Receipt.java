package app.model;

import java.util.List;

/**
 * Detail of a paid invoice (Pagos/GetDetallePagoRealizadoXID). concepts holds LabelPair rows and
 * taxLines PaymentItem rows; the totals are the sums of the tax lines.
 */
public class Receipt {
    public int invoiceId;
    public String receiptNumber;
    public String date;
    public String customerCode;
    public int vat;
    public int taxableBase;
    public List concepts;
    public List taxLines;
    public float totalBase;
    public float totalSubtotal;
    public float totalAmount;
}
