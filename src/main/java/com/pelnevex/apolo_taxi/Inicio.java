/*
 * onCreate either leaves at once through abrirHome or wires up the sign-in form, the register
 * button, the recovery link and the mode spinner. A sign-in runs attemptLogin, which validates the
 * fields locally, asks Firebase Auth, then passes the user to verificarCliente. Only a found
 * profile stores the passenger type and opens the home, so the next launch skips the form. Every
 * screen change goes through abrir, which finishes this activity. db is recreated and closed
 * around each local read or write, and a non-null dialogRecuperar marks the recovery dialog as
 * open.
 */
package com.pelnevex.apolo_taxi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.regex.Pattern;

import modelo.DataBaseLocal;
import servidor.AsynTaskRecuperarClave;

/**
 * Launcher and passenger start screen. Whoever is signed in goes straight to the home of the login
 * type stored in DataBaseLocal ({1,1} passenger, {2,1} driver). Otherwise the passenger signs in
 * with email and password; the profile must exist in "clientes/<uid>". The spinner switches to the
 * driver's sign-in.
 */
public class Inicio extends Activity {

    /**
     * Refers to this activity and serves as the Context inside the anonymous listeners below.
     */
    private Inicio main;
    /**
     * Recreated, opened and closed around each use in abrirHome and verificarCliente; no
     * connection stays open between them.
     */
    private DataBaseLocal db;
    private FirebaseAuth mAuth;

    private AutoCompleteTextView txtEmail;
    private EditText mPasswordView;
    private TextView lblError, lblRecuperarClave;
    private Button btnEntrar, btnRegistrarme;
    private ScrollView scrollView;
    private LinearLayout lyoutEspera;
    private Spinner spinner;
    /**
     * Non-null only while the recovery dialog is showing; recuperarClave reads it to refuse a
     * second copy.
     */
    private Dialog dialogRecuperar;

    private final String pEmail = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);

        MultiDex.install(this);
        // Asks the database client to connect, which the profile read in verificarCliente relies
        // on.
        FirebaseDatabase.getInstance().goOnline();

        main = this;
        mAuth = FirebaseAuth.getInstance();

        // A signed-in user with no stored login type gets false back and falls through to the form
        // while still signed in; on true the return skips the view setup because abrir has already
        // finished the activity.
        if (mAuth.getCurrentUser() != null && abrirHome()) {
            return;
        }

        scrollView = (ScrollView) findViewById(R.id.scrollLogin);
        lyoutEspera = (LinearLayout) findViewById(R.id.LyoutEspera);
        ((ImageView) findViewById(R.id.imgLog)).startAnimation(AnimationUtils.loadAnimation(main, R.anim.anim_btn_principal));

        lblError = (TextView) findViewById(R.id.lblError);
        txtEmail = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the keyboard's custom action id and IME_NULL, an Enter key press, submit
                // the form; returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        btnEntrar = (Button) findViewById(R.id.btnEntrar);
        btnEntrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled against repeated taps; attemptLogin turns it back on right after local
                // validation, before the sign-in result arrives.
                btnEntrar.setEnabled(false);
                attemptLogin();
            }
        });

        btnRegistrarme = (Button) findViewById(R.id.btn_registrarse);
        btnRegistrarme.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                abrir(RegistroActivityCliente.class);
            }
        });

        lblRecuperarClave = (TextView) findViewById(R.id.lblRecuperarClave);
        // OR-ing the flag keeps the existing paint flags and adds the underline, so the label
        // looks like a link.
        lblRecuperarClave.setPaintFlags(lblRecuperarClave.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        lblRecuperarClave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                recuperarClave();
            }
        });

        spinner = (Spinner) findViewById(R.id.spinnerModo);
        // Position 0 is this passenger mode and position 1 switches to the driver's sign-in.
        spinner.setAdapter(new ArrayAdapter<String>(main, R.layout.spinner_lyout, new String[]{"Cliente", "Taxista"}) {
            // The closed spinner shows its choice at 16 sp and centred, while the rows of the open
            // list are only centred.
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(16);
                ((TextView) v).setGravity(Gravity.CENTER);
                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setGravity(Gravity.CENTER);
                return v;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner reports its first selection, position 0, on layout, so only position 1
                // leaves this screen.
                if (position == 1) {
                    abrir(LoginActivityTaxista.class);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Opens the home of the stored login type and returns true, or returns false when none is
     * stored.
     */
    private boolean abrirHome() {
        // Stays null when DataBaseLocal throws, which ends in false; only tipo[0] is checked, so
        // {1,x} opens the passenger home and {2,x} the driver's.
        int[] tipo = null;
        try {
            db = new DataBaseLocal(main);
            db.abrir();
            tipo = db.getTipo();
        } catch (Exception e) {
        } finally {
            try {
                // Closing runs even after a failed read, and its own failure is swallowed so the
                // decision below still runs.
                db.cerrar();
            } catch (Exception e) {
            }
        }
        if (tipo != null && tipo[0] == 1) {
            abrir(HomePrincipalCliente.class);
            return true;
        }
        if (tipo != null && tipo[0] == 2) {
            abrir(HomePrincipalTaxista.class);
            return true;
        }
        return false;
    }

    private void abrir(Class<?> pantalla) {
        Intent intentActivity = new Intent(main, pantalla);
        // CLEAR_TOP with SINGLE_TOP reuses an instance of the target already in the task and drops
        // the activities above it instead of stacking another copy.
        intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentActivity);
        // Finishing removes this screen from the back stack, so Back from the opened screen does
        // not return here; callers should not touch the views afterwards.
        finish();
    }

    private void attemptLogin() {
        txtEmail.setError(null);
        mPasswordView.setError(null);
        lblError.setText("");

        // The email is lowercased and trimmed before checking and sign-in; the password is taken
        // exactly as typed, spaces included.
        String email = txtEmail.getText().toString().toLowerCase().trim();
        String clave = mPasswordView.getText().toString();
        View focusView = null;

        // The password is checked first and the email second, so when both fail, both fields show
        // errors and focus ends on the email field; an empty email with an empty password focuses
        // the email.
        if (TextUtils.isEmpty(clave)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }
        if (TextUtils.isEmpty(email)) {
            txtEmail.setError(getString(R.string.error_field_required));
            focusView = txtEmail;
        } else if (!Pattern.matches(pEmail, email)) {
            txtEmail.setError(getString(R.string.error_invalid_email));
            focusView = txtEmail;
        }

        // Re-enabled before the early return, so a failed validation leaves the button usable.
        btnEntrar.setEnabled(true);
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }
        // The form is hidden behind the waiting layout while the sign-in is in flight.
        scrollView.setVisibility(View.INVISIBLE);
        lyoutEspera.setVisibility(View.VISIBLE);

        // Passing the activity scopes the listener to it, so the callback is dropped once the
        // activity stops.
        mAuth.signInWithEmailAndPassword(email, clave).addOnCompleteListener(main, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // The form comes back on either outcome, before the result is handled.
                scrollView.setVisibility(View.VISIBLE);
                lyoutEspera.setVisibility(View.INVISIBLE);
                if (task.isSuccessful()) {
                    // getCurrentUser is the user just signed in; the profile check decides whether
                    // they stay signed in.
                    verificarCliente(mAuth.getCurrentUser());
                    return;
                }
                try {
                    // Rethrowing the task's exception lets the catch clauses pick the message by
                    // type; any type other than the two named falls through to the last message.
                    throw task.getException();
                } catch (FirebaseNetworkException err) {
                    lblError.setText("Verifique su conexion a internet.");
                } catch (FirebaseAuthInvalidUserException err) {
                    lblError.setText("Por favor verifique. Email no registrado.");
                } catch (Exception err) {
                    lblError.setText("La clave es incorrecta.");
                }
            }
        });
    }

    /**
     * Only an account with a passenger profile in "clientes/<uid>" enters; any other is signed out.
     */
    private void verificarCliente(final FirebaseUser user) {
        // A single read of this user's profile node; the listener is not kept for later changes.
        FirebaseDatabase.getInstance().getReference("clientes").child(user.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() == null) {
                            // Signing out makes getCurrentUser null, so abrirHome is not tried for
                            // this account on the next launch.
                            mAuth.signOut();
                            lblError.setText("Esta cuenta no es de cliente.");
                            return;
                        }
                        try {
                            db = new DataBaseLocal(main);
                            db.abrir();
                            // Stores {1,1}, the type abrirHome reads on later launches to skip
                            // this screen.
                            db.tipoLogin(1, 1);
                        } catch (Exception err) {
                        } finally {
                            try {
                                db.cerrar();
                            } catch (Exception err) {
                            }
                        }
                        // Runs after the finally block, so the home opens even if the local write
                        // failed.
                        abrir(HomePrincipalCliente.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /**
     * A small dialog that posts the email to the company's password recovery and shows its reply.
     */
    private void recuperarClave() {
        // Guards against a second dialog while one is open.
        if (dialogRecuperar != null) {
            return;
        }
        View viewAlerta = getLayoutInflater().inflate(R.layout.recuperar_clave, null);
        final EditText input = (EditText) viewAlerta.findViewById(R.id.txtEmail);
        final TextView lblMensaje = (TextView) viewAlerta.findViewById(R.id.lblMensaje);
        final Button btnAceptar = (Button) viewAlerta.findViewById(R.id.btnAceptar);
        final Button btnCerrar = (Button) viewAlerta.findViewById(R.id.btnCerrar);
        // Prefilled with whatever email the sign-in form holds.
        input.setText(txtEmail.getText());
        btnAceptar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lblMensaje.setText("Espere por favor.");
                // The task receives the trimmed email and the label where its reply appears; the
                // setters below also hand it the input and both buttons.
                AsynTaskRecuperarClave recuperar = new AsynTaskRecuperarClave(input.getText().toString().trim(), lblMensaje);
                recuperar.setinput(input);
                recuperar.setBtnAceptar(btnAceptar);
                recuperar.setBtncerrar(btnCerrar);
                recuperar.execute();
            }
        });
        btnCerrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field lets the link open a new dialog later.
                dialogRecuperar.dismiss();
                dialogRecuperar = null;
            }
        });
        dialogRecuperar = new Dialog(main, R.style.alert_solicitud);
        dialogRecuperar.setContentView(viewAlerta);
        // A transparent window background leaves only the inflated layout visible.
        dialogRecuperar.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back cannot close it, so Cerrar is the only path that clears dialogRecuperar.
        dialogRecuperar.setCancelable(false);
        dialogRecuperar.show();
    }
}
