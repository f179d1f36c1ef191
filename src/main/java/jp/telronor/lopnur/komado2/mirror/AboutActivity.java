/*
 * Shows the about screen, built entirely by the shared about-box helper once the activity is
 * created.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.telronor.lopnur.common.app.AclAboutBox;

public class AboutActivity extends AppCompatActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		AclAboutBox.setupAboutBox( this );
	}


}
