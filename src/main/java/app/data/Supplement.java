/*
 * Holds one supplement, built from a server JSON object by fromJson.
 */
package app.data;

import org.json.JSONObject;

public class Supplement
{
	public int supplementId;
	public String name;
	public float amount;
	public boolean mandatory;
	public int numberOfPeople;
	public int activityArticleId;
	public int articleAmountId;
	
	public static Supplement fromJson(JSONObject jso)
	{
		Supplement s;
		
		s = new Supplement();
		
		// Any failure makes fromJson return null rather than a partly filled object, so callers
		// must check for null. Failures include a missing key or an Importe that Float.parseFloat
		// rejects. An Importe of "12.5" becomes 12.5f.
		try
		{
			s.supplementId = jso.getInt("IDSuplemento");
			s.name = jso.getString("NombreSuplemento");
			s.amount = Float.parseFloat(jso.getString("Importe"));
			s.mandatory = jso.getBoolean("Obligatorio");
			// NumeroPersonas may be absent or JSON null; either case gives 0.
			s.numberOfPeople = jso.has("NumeroPersonas") && (!jso.isNull("NumeroPersonas")) ? jso.getInt("NumeroPersonas") : 0;
			s.activityArticleId = jso.getInt("IDActividadLibreArticulo");
			s.articleAmountId = jso.getInt("IDArticuloImporte");
		}
		catch(Exception ex)
		{
			s = null;
		}
		
		return s;
	}
}
