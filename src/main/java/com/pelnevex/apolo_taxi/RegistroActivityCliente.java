/*
 * Registers a new client account in several steps: it validates the form, checks with Firebase
 * Auth that the email has no account, creates an email/password user, stores a RegistroCliente
 * record under clientes/<uid> and then opens HomePrincipalCliente. Control passes from the button
 * click to validarCampos, then to a wait dialog whose onShow starts the provider lookup, then to
 * account creation, then to updateUI and its database write. The callbacks share btnRegistrarme
 * and pdEspera. The button is disabled while a request is under way, and a non-null pdEspera means
 * a registration attempt has already started. If the database write fails, the newly created auth
 * user is deleted.
 */
package com.pelnevex.apolo_taxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.ProviderQueryResult;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import control.EncriptCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modelo.DataBaseLocal;
import modelo.RegistroCliente;

public class RegistroActivityCliente extends Activity {

    // UI
    private TextView lblResultado;
    private EditText txtNombre;
    private EditText txtApellido;
    private EditText txtEmail;
    private EditText txtTelefono;
    private EditText txtClave;
    private EditText txtClaveConfirmar;
    private Button btnRegistrarme;

    /**
     * Non-null only from creation until dismissal, since the dismiss listener resets it; the click
     * handler checks for null so a second dialog and a second lookup cannot start.
     */
    private ProgressDialog pdEspera;

    // Firebase variables
    private FirebaseAuth mAuth;
    /**
     * Assigned in updateUI to the clientes node of the realtime database, whose children are keyed
     * by auth uid.
     */
    private DatabaseReference mDatabase;
    /**
     * Built in updateUI and read again inside the write callback to compose the profile display
     * name, so it must stay assigned until that callback runs.
     */
    private RegistroCliente registro;

    // base de datos local
    private DataBaseLocal db;
    // validaciones
    private Pattern pattern;
    private Matcher matcher;
    private final String pEmail = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    protected Intent intentActivity;
    private Handler h;
    /**
     * Holds the activity so the anonymous listeners below can pass it as a Context and as the
     * scope of Task listeners, where this would mean the listener itself.
     */
    private RegistroActivityCliente main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro_cliente);
        main = this;

        mAuth = FirebaseAuth.getInstance();

        lblResultado = (TextView) findViewById(R.id.lblError);
        txtNombre = (EditText) findViewById(R.id.txtNombre);
        txtApellido = (EditText) findViewById(R.id.txtApellido);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtTelefono = (EditText) findViewById(R.id.txtTelefono);
        txtClave = (EditText) findViewById(R.id.txtClave);
        txtClaveConfirmar = (EditText) findViewById(R.id.txtClaveConfirmar);

        btnRegistrarme = (Button) findViewById(R.id.btnRegistrarme);
        btnRegistrarme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validarCampos returns true when something is invalid, so the registration flow
                // runs only on false.
                if (! validarCampos()){
                    btnRegistrarme.setEnabled(false);
                    if (pdEspera == null) {
                        pdEspera = new ProgressDialog(main);
                        pdEspera.setMessage("Espere por favor.");
                        // The network work starts only once the dialog is visible, so the user
                        // sees the wait message before any request goes out.
                        pdEspera.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface d) {
                                // Activity-scoped listener, so the Tasks API detaches it when the
                                // activity stops. Note that this lookup uses the email without
                                // trimming.
                                mAuth.fetchProvidersForEmail(txtEmail.getText().toString()).addOnCompleteListener(main, new OnCompleteListener<ProviderQueryResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<ProviderQueryResult> task) {
                                        // Closes the dialog and re-enables the button as soon as
                                        // the lookup finishes, whatever its outcome. The account
                                        // creation that may follow therefore runs with no dialog
                                        // on screen.
                                        main.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pdEspera.dismiss();
                                                btnRegistrarme.setEnabled(true);
                                            }
                                        });
                                        if (task.isSuccessful()) {
                                            // An empty provider list means no account uses this
                                            // email yet, so only then is a user created. Otherwise
                                            // the email-in-use message is shown.
                                            if (task.getResult().getProviders().size() == 0) {
                                                mAuth.createUserWithEmailAndPassword(txtEmail.getText().toString().trim()
                                                        , txtClave.getText().toString().trim()).
                                                        addOnCompleteListener(main, new OnCompleteListener<AuthResult>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                                if (task.isSuccessful()) {
                                                                    FirebaseUser user = mAuth.getCurrentUser();
                                                                    // Hands over to updateUI, which does the database
                                                                    // write and the navigation.
                                                                    updateUI(user);
                                                                } else {
                                                                    btnRegistrarme.setEnabled(true);
                                                                    // If registration fails, display a message to the user.
                                                                    try {
                                                                        // Rethrows the task's failure so the catch clauses
                                                                        // below can pick a message by exception type. The
                                                                        // weak-password, malformed-email, existing-account
                                                                        // and network cases each get their own text, and any
                                                                        // other exception falls to the last clause.
                                                                        throw task.getException();
                                                                    } catch (FirebaseAuthWeakPasswordException e) {
                                                                        try{
                                                                            lblResultado.setText("La clave es muy debil.");
                                                                        }catch(Exception err){
                                                                        }
                                                                    } catch (FirebaseAuthInvalidCredentialsException e) {
                                                                        try{
                                                                            lblResultado.setText("Email invalido.");
                                                                        }catch(Exception err){
                                                                        }
                                                                    } catch (FirebaseAuthUserCollisionException e) {
                                                                        try{
                                                                            lblResultado.setText("La cuenta de email ya existe.");
                                                                        }catch(Exception err){
                                                                        }
                                                                    } catch(FirebaseNetworkException e){
                                                                        try{
                                                                            lblResultado.setText("Verifique la conexion a internet.");
                                                                        }catch(Exception err){
                                                                        }
                                                                    }catch (Exception e) {
                                                                        try{
                                                                            lblResultado.setText("La clave es muy debil..");
                                                                        }catch(Exception err){
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        });
                                            } else {
                                                lblResultado.setText("Lo sentimos el email ya esta siendo utilizado.");
                                            }
                                        }
                                    }
                                });

                            }
                        });
                        pdEspera.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                pdEspera = null;
                            }
                        });
                        pdEspera.setCancelable(false);
                        pdEspera.show();
                    }
                }else{
                    btnRegistrarme.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Does not call the superclass, so back never simply pops this screen; it always returns
        // to Inicio.
        Intent intentActivity = new Intent(main, Inicio.class);
        // elimina las instancias  y activities anteriores
        intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentActivity); // da inicio a la clase inicio.
        finish();
    }

    // validar si se inicio correctamente el registro
    private void updateUI(FirebaseUser usr) {
        // A null user does nothing, leaving the form as it is.
        if (usr != null) {
            // obtener los datos
            registro = new RegistroCliente();
            registro.setNombre(txtNombre.getText().toString().trim());
            registro.setApellido(txtApellido.getText().toString().trim());
            registro.setTelefono(txtTelefono.getText().toString().trim());
            registro.setEmail(txtEmail.getText().toString().trim());
            // Removes every ".com" substring from the string resource, so a value such as
            // "empresa.com" becomes "empresa".
            registro.setEmpresa(getResources().getString(R.string.empresa).replace(".com", ""));
            // ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces with its
            // own epoch-millisecond time when the record is written.
            registro.setFechaDeCreacion(ServerValue.TIMESTAMP);
            // Stores the value EncriptCode.MD5 returns for the trimmed password instead of the
            // typed text.
            registro.setClave(EncriptCode.MD5(txtClave.getText().toString().trim()));
            // guardar los datos en la bd
            mDatabase = FirebaseDatabase.getInstance().getReference().child("clientes");
            // Writes the whole record at clientes/<uid>, replacing anything already stored at that
            // key.
            mDatabase.child(usr.getUid()).setValue(registro)
                    .addOnCompleteListener(main, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                // fijar el nombre de usuario
                                // al perfil del usuario
                                UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                        .setDisplayName(registro.getNombre() + " " + registro.getApellido())
                                        .build();
                                // The result of this task is not awaited, so navigation below does
                                // not depend on the display name being saved.
                                usr.updateProfile(profileUpdates);


                                // Records the login type through DataBaseLocal. Any failure is
                                // swallowed so that it cannot block navigation, and the finally
                                // block tries to close the database even after an error.
                                try {
                                    db = new DataBaseLocal(main);
                                    db.abrir();
                                    db.tipoLogin(1, 1);
                                } catch (Exception e) {
                                } finally {
                                    try {
                                        db.cerrar();
                                    } catch (Exception e) {
                                    }
                                }

                                // redirigir a la pantalla principal del cliente
                                Intent intentActivity = new Intent(main, HomePrincipalCliente.class);
                                // Same flag pair as in onBackPressed. finish() then removes this
                                // screen, so back from the client home does not return to the
                                // form.
                                intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intentActivity);
                                finish();

                            } else {
                                lblResultado.setText("Lo sentimos, la cuenta no pudo completarse correctamente.");
                                // Deletes the auth user whose record could not be saved. Without
                                // this, a retry would fail the empty-provider check with the
                                // email-in-use message.
                                usr.delete();
                                btnRegistrarme.setEnabled(true);
                            }
                        }
                    });
        }
    }


    /**
     * Returns true when any field is invalid. The checks run from the bottom field to the top, so
     * the last one to set focusView is the topmost invalid field. The mismatch check runs last and
     * overrides that: with an empty name and two different passwords, focus goes to the
     * confirmation field.
     */
    private boolean validarCampos() {
        // reset el error que se haya puesto
        txtNombre.setError(null);
        txtApellido.setError(null);
        txtTelefono.setError(null);
        txtEmail.setError(null);

        // obtener valores de los campos de texto
        String nombre = txtNombre.getText().toString();
        String apellido = txtApellido.getText().toString();
        String telefono = txtTelefono.getText().toString();
        String email = txtEmail.getText().toString();
        String clave = txtClave.getText().toString();
        String claveConfirmar = txtClaveConfirmar.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Clears any message left by an earlier failed Firebase attempt.
        lblResultado.setText("");

        if (TextUtils.isEmpty(claveConfirmar)) {
            txtClaveConfirmar.setError(getString(R.string.error_field_required));
            focusView = txtClaveConfirmar;
            cancel = true;
        }

        if (TextUtils.isEmpty(clave)) {
            txtClave.setError(getString(R.string.error_field_required));
            focusView = txtClave;
            cancel = true;
        }
        if (TextUtils.isEmpty(telefono)) {
            txtTelefono.setError(getString(R.string.error_field_required));
            focusView = txtTelefono;
            cancel = true;
        }
        // validarEmail also covers the empty case, because an empty string cannot match the
        // pattern.
        if (! validarEmail(email)) {
            txtEmail.setError(getString(R.string.error_invalid_email));
            focusView = txtEmail;
            cancel = true;
        }
        if (TextUtils.isEmpty(apellido)) {
            txtApellido.setError(getString(R.string.error_field_required));
            focusView = txtApellido;
            cancel = true;
        }
        if (TextUtils.isEmpty(nombre)) {
            txtNombre.setError(getString(R.string.error_field_required));
            focusView = txtNombre;
            cancel = true;
        }

        // The mismatch message is set only when both passwords are non-empty, so it never replaces
        // a required-field error.
        if (!clave.equals(claveConfirmar) && !TextUtils.isEmpty(clave) && !TextUtils.isEmpty(claveConfirmar)) {
            txtClaveConfirmar.setError("Las claves no coinciden.");
            focusView = txtClaveConfirmar;
            cancel = true;
        }

        if (cancel) {
            // focusView is non-null here, because every branch that sets cancel also assigns it.
            focusView.requestFocus();
        }

        return cancel;
    }

    // validar el email con regex
    private boolean validarEmail(String email) {
        // Compiles the pattern again on each call and matches the whole string, untrimmed, so
        // surrounding spaces make the email invalid.
        pattern = Pattern.compile(pEmail);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
