package app.data;

// Entidad con las ofertas de actividad.
public class SupplementOption
{
	/**
	 * Filled from a Supplement by ActivityDetail.getSupplements; price takes its amount.
	 */
	public int supplementId;
	public boolean mandatory;
	public float price;
	public String name;
}
