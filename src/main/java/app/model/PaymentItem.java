package app.model;

/**
 * One VAT line of a receipt, as the server sends it (ListaIva): rate, base, tax and amount texts.
 */
public class PaymentItem {
    public String vat;
    public String base;
    public String subtotal;
    public String amount;
}
