/*
 * Validates the registration form and, when every check passes, hands login, email, password and
 * confirmation to SaveUser along with this activity. Each check runs in turn and sets its error on
 * the field, so all problems show at once; a later check on the same field replaces an earlier
 * message. The static fa holds this activity so other code can reach it.
 */
package me.garnetor.app.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class RegisterActivity extends Activity {
	
	Button btn_register;
	EditText txt_email, txt_login, txt_password, txt_passwordConfirm, txt_name, txt_surname;
	public static Activity fa;
	public static String success;
	
	Boolean dataValidated;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the static reference exists from the start.
		fa = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		dataValidated = false;
		
		txt_login = (EditText)findViewById(R.id.txtLogin);
		txt_email = (EditText)findViewById(R.id.txtEmail);
		txt_password = (EditText)findViewById(R.id.txtPassword);
		txt_passwordConfirm = (EditText)findViewById(R.id.txtPasswordConfirm);
		txt_name = (EditText)findViewById(R.id.txtName);
		txt_surname = (EditText)findViewById(R.id.txtSurname);
		
		btn_register = (Button)findViewById(R.id.btnRegister);
		btn_register.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Starts true and any failing check below clears it; no check sets it back.
				dataValidated = true;
			    
				if(txt_login.getText().toString().length() == 0){ 
					txt_login.setError(getResources().getString(R.string.registrationValidation_loginEmpty)); 
					dataValidated = false;
			    }
				
				if(txt_email.getText().toString().length() == 0){
					txt_email.setError(getResources().getString(R.string.registrationValidation_emailEmpty)); 
			        dataValidated = false;
			    }
				
				if(txt_password.getText().toString().length() == 0){
					txt_password.setError(getResources().getString(R.string.registrationValidation_passwordEmpty)); 
			        dataValidated = false;
			    }
				
				if(txt_passwordConfirm.getText().toString().length() == 0){ 
					txt_passwordConfirm.setError(getResources().getString(R.string.registrationValidation_passwordConfirmationEmpty)); 
			        dataValidated = false;
			    }
				
				// A mismatch marks both fields; on txt_password the length check below can replace
				// this message.
				if(!txt_password.getText().toString().equals(txt_passwordConfirm.getText().toString())){
					txt_password.setError(getResources().getString(R.string.registrationValidation_passwordsNotTheSame));
					txt_passwordConfirm.setError(getResources().getString(R.string.registrationValidation_passwordsNotTheSame)); 
			        dataValidated = false;
			    }
				
				// An empty email also fails here, so its "empty" message gets replaced by the
				// format message.
				if (!isValidEmail(txt_email.getText().toString())) {
					txt_email.setError(getResources().getString(R.string.registrationValidation_emailFormatIncorrect)); 
			        dataValidated = false;
			    }
				
				// Length is counted in characters: "abc12345" passes, "abc1234" fails.
				if(txt_password.getText().toString().length() < 8){
					txt_password.setError(getResources().getString(R.string.registrationValidation_passwordAtLeastEightCharacters)); 
			        dataValidated = false;
			    }
				
				if(dataValidated){
					String login, email, password, password_confirmation;
					login = txt_login.getText().toString();
					email = txt_email.getText().toString();
					password = txt_password.getText().toString();
					password_confirmation = txt_passwordConfirm.getText().toString();
					// The SaveUser instance is not kept.
					new SaveUser(fa, login, email, password, password_confirmation);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
	    // After the default back handling, MainActivity is started explicitly.
	    super.onBackPressed();
	    Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
	}
	
	public final static boolean isValidEmail(CharSequence target) {
	    return (TextUtils.isEmpty(target)) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}
