/*
 * Builds the home screen's menu entries from a list of MenuItem2 objects and turns a tap on an
 * entry into navigation. getView inflates or recycles a row, picks its icon from one of three
 * sources, and replaces the title with a translation loaded once in the constructor. Each row's
 * click goes to handleClick, which calls openSection and then disables every child of the parent
 * view. openSection maps the item's target string to an in-app screen, an external viewer, another
 * installed app or, by default, the web-view screen, reading shared configuration and session data
 * from the static InstallationState.
 */
package app.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alralia.activity.AccesosActivity;
import com.alralia.activity.ActividadesColectivasActivity;
import com.alralia.activity.ActividadesLibresV2;
import com.alralia.activity.BonosActivity;
import com.alralia.activity.CreditoActivity;
import com.alralia.activity.MiCuentaActivity;
import com.alralia.activity.PagosActivity;
import com.alralia.activity.QR.QRCodeEntradas;
import com.alralia.activity.QR.QRCodeUnico;
import com.alralia.activity.ReservasActivity;
import com.alralia.activity.WebViewActivity;

import app.model.MenuItem2;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.theme.AppUtils;
import app.theme.InstallationState;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

public class HomeMenuAdapter extends BaseAdapter {
    /**
     * Taken from the owning Activity, so the constructor requires the Context passed in to be an
     * Activity; any other Context fails the cast.
     */
    public LayoutInflater inflater;

    private final Context context;
    /**
     * Raw list whose elements getView casts to MenuItem2, so any other element type fails when its
     * row is bound.
     */
    private final List items;
    /**
     * Translation table loaded once at construction; getView looks titles up by the item's
     * translation key and keeps the plain title when the table is null or lacks the key.
     */
    HashMap translations;

    public HomeMenuAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        inflater = ((Activity)context).getLayoutInflater();
        translations = AppUtils.cargarTraducciones(0, context);
    }
    
    /**
     * Caches a row's icon and title views in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    static class MenuItemHolder {
        
        ImageView icon;
        TextView title;
    }
    
    /**
     * Starts the section first and then disables all children of the parent, so further taps on
     * this screen do nothing; this adapter never re-enables them.
     */
    private void handleClick(MenuItem2 item, ViewGroup parent, View v) {
        openSection(item);
        
        // Block further taps while the selected section opens
        for (int i = 0; i < parent.getChildCount(); i++)
            parent.getChildAt(i).setEnabled(false);
    }

    /**
     * Picks an Intent from item.target and starts it at the end if one was built. Any target that
     * matches no case, and "link", reaches the default branch, which opens WebViewActivity with
     * the redirect type and the target itself as extras.
     */
    public void openSection(MenuItem2 item) {
        Intent intent = null;
        String url = "";
        switch (item.target) {
			case "codigoQR":
                // The single-code screen is used when either configuration flag is set and gets
                // false in its "modoAvion" extra; otherwise the entries screen opens with no
                // extras.
                if(InstallationState.installationConfig.isSingleQrEnabled() || InstallationState.installationConfig.hasSingleQrAccess()) {
                    intent = new Intent(context, QRCodeUnico.class);
                    intent.putExtra("modoAvion", false);
                } else {
                    intent = new Intent(context, QRCodeEntradas.class);
                }
			break;
			case "miCuenta":
				intent = new Intent(context, MiCuentaActivity.class);
			break;
			case "accesso":
				intent = new Intent(context, AccesosActivity.class);
			break;
			case "pagosPendientes":
				intent = new Intent(context, PagosActivity.class);
			break;
			case "clasesColectivas":
				intent = new Intent(context, ActividadesColectivasActivity.class);
			break;
			case "reservas":
				intent = new Intent(context, ReservasActivity.class);
                // When InstallationState.featureEnabled is true, the bookings Intent is replaced
                // by one for ActividadesLibresV2 and the first one is discarded.
                if (InstallationState.featureEnabled)
                    intent = new Intent(context, ActividadesLibresV2.class);
			break;
            case "neofit":
                // Appends the session's external user and key as path segments of a login address
                // and hands it to whichever app handles ACTION_VIEW.
                url = "https://neofit.info/inicio/login_externo/" + InstallationState.userSession.getExternalUser() + "/" + InstallationState.userSession.externalKey;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            break;
            case "aplifit":
                url = "http://www.aplifitplay.com/es";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            break;
			case "credito":
				intent = new Intent(context, CreditoActivity.class);
			break;
			case "bonos":
				intent = new Intent(context, BonosActivity.class);
			break;
            case "mywellness":
                // Starts another installed app by its package name. If the package manager has no
                // launch intent for it, a short not-installed message shows and the store listing
                // opens, falling back to the store's web page when no app handles the market
                // scheme.
                android.content.pm.PackageManager pm = context.getPackageManager();
                String packageName = "com.technogym.viding";
                Intent appIntent = pm.getLaunchIntentForPackage(packageName);

                if (appIntent != null) {
                    context.startActivity(appIntent);
                } else {

                    Toast.makeText(context, StringIds.appNotInstalled, Toast.LENGTH_SHORT).show();

                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.technogym.viding")));
                    } catch (ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.technogym.viding")));
                    }
                }
            break;
			// No break here, so "link" falls through and is handled exactly like an unknown
			// target.
			case "link":

			default:
				intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("tipoRedireccion", item.redirectType);
                intent.putExtra("ir", item.target);
			break;

		}

		// Null only after the external-app branch, which has already started its own activities.
		if (intent != null)
			context.startActivity(intent);
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    @Override
    public Object getItem(int i) {
        return items.get(i);
    }
    
    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id belongs to a slot in the list rather than to a
        // particular item.
        return i;
    }
    
    @Override
    public View getView(int i, View view, final ViewGroup viewGroup) {
        MenuItemHolder holder;
        
        // Views are inflated and cached only when no view is passed in; the white title colour is
        // set once at inflation and stays on reuse.
        if (view == null) {
            view = inflater.inflate(LayoutIds.menuItem, viewGroup, false);
            holder = new MenuItemHolder();
            holder.title =  (TextView) view.findViewById(ViewIds.menuTitle);
            holder.icon = (ImageView) view.findViewById(ViewIds.menuIcon);
            holder.title.setTextColor(Color.WHITE);
            view.setTag(holder);
        } else
            holder = (MenuItemHolder) view.getTag();
            
        final MenuItem2 item = (MenuItem2)items.get(i);

          holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Types 4-6 use a built-in icon chosen by the last two characters of the key, except on installation 9900
            if((item.redirectType == 4 || item.redirectType == 5 || item.redirectType == 6) && InstallationState.installationConfig.getInstallationCode() != 9900) {
                // The final two characters are parsed as the built-in icon index, so a key ending
                // in "07" loads icon 7; the key needs at least two characters, both digits, or
                // substring or parseInt throws.
                String lastTwo = item.iconKey.substring(item.iconKey.length() - 2);
                holder.icon.setImageDrawable(AppUtils.loadIcon(Integer.parseInt(lastTwo),
                        viewGroup.getResources(),
                        context));
            } else if (item.iconKey != null) {
                    // A key resolves through AppUtils.loadIconByKey; failing that, a positive
                    // resource id is decoded as a bitmap. Both images are bounded to 200 by 200
                    // pixels.
                    Drawable image = AppUtils.loadIconByKey(item.iconKey,
                            viewGroup.getResources(),
                            context);
                image.setBounds(0, 0, 200,200);
                    holder.icon.setImageDrawable(image);

                } else if (item.iconRes > 0) {

                    BitmapDrawable img = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), item.iconRes));
                img.setBounds(0, 0, 200,200);
                holder.icon.setImageDrawable(img);
            }


          // The plain title is set first, so a missing or failed translation still leaves text and
          // a recycled row does not keep another item's translated title.
          holder.title.setText(item.title);


          // Any exception from the lookup or the conversion is logged and the plain title stays.
          try {
              if (translations!=null && item.translationKey != null && translations.get(item.translationKey) != null){
                  String translation = (String) translations.get(item.translationKey);
                  // Takes the translation's ISO-8859-1 bytes and rebuilds a String in the platform
                  // default charset, UTF-8 on Android, which turns UTF-8 text that was read as
                  // Latin-1 back into the intended characters.
                  String fixedString = new String (translation.getBytes(StandardCharsets.ISO_8859_1));
                  holder.title.setText(fixedString);
              }
          } catch (Exception ex ){
              Log.e("ERROR", "Errro en getView"+ex.getMessage());
          }



          // A new listener is set on every bind, so a recycled row opens the item it currently
          // shows; the parent passed along is the view whose children handleClick disables.
          view.setOnClickListener((v) -> handleClick(item, viewGroup, v));

        return view;
    }
}
