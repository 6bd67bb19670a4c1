package app.model;

/**
 * One payment movement (ID, Importe, FC, Fecha "dd/MM/yyyy HH:mm:ss"). FC is the description
 * shown for it.
 */
public class Invoice {
    private int id;
    private String amount;
    private String description;
    private String date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
