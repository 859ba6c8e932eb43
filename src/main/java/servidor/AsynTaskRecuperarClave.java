/*
 * Sends a password-recovery request for one email address to the app's server in the background
 * and shows the outcome on screen. The constructor takes the email and the label for the reply.
 * setinput, setBtnAceptar and setBtncerrar must supply the field and the two buttons before the
 * task runs, because the success path uses them without a null check. doInBackground posts the
 * form, reads the reply, and then posts each view change to that view's own thread: the reply goes
 * on the label, the field is cleared, the accept button is hidden and the close button is shown.
 */
package servidor;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import control.Parametros;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AsynTaskRecuperarClave extends AsyncTask<Void, Void, Void> {
    private final String url = Parametros.getUrl() + "/api/recuperarClaveCtle.php";
    private TextView lblText;
    private String email;
    private String parametros, msj;
    private URL obj;
    private HttpURLConnection con;
    private OutputStream os;
    private int responseCode;
    private BufferedReader in;
    private String inputLine;
    private StringBuffer response;
    private EditText input;
    private Button btnAceptar;
    private Button btncerrar;
    
    /**
     * Stores only the email and the label; the other views are first needed when a 200 reply
     * arrives.
     */
    public AsynTaskRecuperarClave(String email, TextView lblText) {
        this.email = email;
        this.lblText = lblText;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The body is form-encoded, so the email is encoded too ("+" and "&" included).
            this.parametros = "email=" + URLEncoder.encode(this.email, "UTF-8");

            obj = new URL(this.url);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // setDoOutput(true) must come before getOutputStream for the request to carry a body;
            // getBytes uses the platform charset, which is enough here because URLEncoder output
            // is plain ASCII.
            os = con.getOutputStream();
            os.write(parametros.getBytes());
            os.flush();
            os.close();

            // getResponseCode sends the request and blocks until the status line arrives, so
            // nothing below runs before the server answers.
            responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                response = new StringBuffer();

                // Lines are joined without their line breaks, so a reply of several lines shows as
                // one line on the label.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                // doInBackground runs off the main thread, so each view change is posted to its
                // view instead of being made here; the runnables read response only after it is
                // fully built.
                lblText.post(new Runnable() {
                    @Override
                    public void run() {
                        lblText.setText(response.toString());
                    }
                });
                
                input.post(new Runnable() {
					
					@Override
					public void run() {
						input.setText("");
					}
				});
                
                btnAceptar.post(new Runnable() {
					
					@Override
					public void run() {
						btnAceptar.setVisibility(View.GONE);
					}
				});
                
                btncerrar.post(new Runnable() {
					
					@Override
					public void run() {
						btncerrar.setVisibility(View.VISIBLE);
					}
				});

            } else {
                throw new IOException("HTTP " + responseCode);
            }
        } catch (Exception e) {
            // Any exception shows this message, not only network errors; a response that is not
            // OK shows it too.
            msj = "Conexión no establecida. Verifique su conexión." ;

            lblText.post(new Runnable() {
                @Override
                public void run() {
                    lblText.setText(msj);
                }
            });
        }

        // Cancelling at the end makes AsyncTask call onCancelled in place of onPostExecute once
        // this method returns.
        cancel(true);
        return null;
    }
    
    public void setinput(EditText input) {
		this.input=input;
	}

	public void setBtnAceptar(Button btnAceptar) {
		this.btnAceptar=btnAceptar;
	}

	public void setBtncerrar(Button btncerrar) {
		this.btncerrar=btncerrar;
	}
}
