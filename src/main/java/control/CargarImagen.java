package control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads the image at the URL given to execute and shows it in the ImageView. A failed load leaves
 * the view as it was.
 */
public class CargarImagen extends AsyncTask<String, Void, Bitmap> {
    private ImageView imageView;

    public CargarImagen(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream entrada = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(entrada);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap imagen) {
        if (imagen != null) {
            imageView.setImageBitmap(imagen);
        }
    }
}
