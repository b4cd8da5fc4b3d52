/*
 * Lets the user compose a Facebook status (up to 5000 characters, with at most one photo) or a
 * tweet (up to 140 characters) and queues it for delivery instead of posting it directly. The mode
 * comes from the launching intent's MODE extra, and onCreate sets up the views, length filter and
 * live character counter for it. A camera or gallery photo arrives through onActivityResult, is
 * rotated by its EXIF orientation, passed through resizeImage and kept in the photo field, which
 * onResume, the send handler and the saved instance state also read. On send, a Facebook post
 * becomes a MIME message written as an .eml file into the outgoing mail queue directory, while a
 * tweet goes out through Util.sendControlMessage.
 */
package com.zalvania.xgate.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;
import com.zalvania.xgate.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SocialMediaEntryActivity extends XGateActivity 
{
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them to tell a camera
	 * capture from a gallery pick.
	 */
	private static final int CAMERA_REQUEST = 1888; 
	private static final int ACTIVITY_SELECT_IMAGE = 1889; 

	/**
	 * Values of the MODE extra; with any other value neither setup branch runs and max_length
	 * stays 0, so the length filter accepts no text.
	 */
	public static final int FACEBOOK_MODE = 1;
	public static final int TWITTER_MODE = 2;
	
	private int mode = 0;
	private ImageView socmed_photo = null;
	private int max_length = 0;
	private TextView counttext = null;
	private EditText usertext = null;
	/**
	 * The photo to attach, already rotated and resized; null means the Facebook message gets no
	 * image part.
	 */
	private Bitmap photo = null; 
	/**
	 * Kept so onResume can dismiss the chooser when the user comes back from the camera or
	 * gallery.
	 */
	private AlertDialog dialog = null;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_media_entry);
		
		Intent si = getIntent();
		// A missing extra falls back to Facebook mode.
		mode = si.getIntExtra("MODE",FACEBOOK_MODE); // default to Facebook

		
		ImageView logo_icon = (ImageView)findViewById(R.id.socmed_icon);
		TextView label_text = (TextView)findViewById(R.id.socmed_text);
		Button photo_button = (Button)findViewById(R.id.photo_button);
		Log.d("@@@", "photo_button=" + photo_button);
		usertext = (EditText) findViewById(R.id.usertext);
		socmed_photo = (ImageView) findViewById(R.id.socmed_photo);
		counttext = (TextView) findViewById(R.id.counttext);
		
		if (mode == FACEBOOK_MODE)
		{
			logo_icon.setImageDrawable(getResources().getDrawable(R.drawable.fb));
			label_text.setText("Type or paste your status into the space below");
			max_length = 5000;
			setTitle("Facebook");
			
			// Photo Button
			photo_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Log.d("@@@","CREATE DIALOG");
					// The chooser is rebuilt on every click; item 0 is the camera and item 1 the
					// gallery.
					dialog = new AlertDialog.Builder(SocialMediaEntryActivity.this)
					.setTitle("Attach Photo")
					.setSingleChoiceItems(new String[] { "Camera", "Gallery" }, -1,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{ 
							if (which == 0) 
							{       
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);      
								// The camera writes the full image to the path from getTempFile,
								// and onActivityResult reads it back from that same path.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(SocialMediaEntryActivity.this)));       
								startActivityForResult(intent, CAMERA_REQUEST);      
							}
							else
							{
								// The picked image comes back as a content URI in the result
								// intent's data.
								Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
								startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
							}
						}
					})
					.create();
					
					dialog.show();
				}
			});    			
			
		}
		else if (mode == TWITTER_MODE)
		{
			logo_icon.setImageDrawable(getResources().getDrawable(R.drawable.twitter));
			label_text.setText("Type or paste text to tweet into space below");
			photo_button.setVisibility(View.GONE);
			socmed_photo.setVisibility(View.GONE);
			max_length = 140;
			setTitle("Twitter");
		}
		
		// LengthFilter cuts typed or pasted text at max_length, so the counter never passes, for
		// example, 140/140.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(max_length);
		usertext.setFilters(filters);
		
		counttext.setText("0/"+max_length);
		usertext.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable editable) 
			{
				// Counts UTF-16 chars of the whole text on each edit, e.g. typing "hello" in
				// Twitter mode shows 5/140.
				counttext.setText(usertext.getText().toString().length()+"/"+max_length);
			}
		});
		
		Button cancel_button = (Button)findViewById(R.id.socmed_cancel_button);
		cancel_button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Cancel entry
				finish();
			}
		});

		// send
		Button ok_button = (Button)findViewById(R.id.socmed_ok_button);
		ok_button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Check for information
				if (usertext.getText().toString().length()==0)
				{
					Toast.makeText(SocialMediaEntryActivity.this, "Please enter some text to send.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Read here on each send, so settings changed after the activity opened are
					// used.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
					if (mode==FACEBOOK_MODE)
					{
						File tempfile = null;
						try 
						{
							UserAccount userAccount = new UserAccount();		
							Properties props = System.getProperties();
							Session session = Session.getInstance(props, null);
							MimeMessage msg = new MimeMessage(session);
							// The sender address is built from the account's username and domain.
							String sent_from = userAccount.getUsername()+"@"+userAccount.getDomain();
							msg.setFrom(new InternetAddress(sent_from));
							
							InternetAddress[] to_addresses = new InternetAddress[1];
							to_addresses[0] = new InternetAddress("mailbot"+"@"+XGateApplication.APP_DOMAIN);
							msg.addRecipient(Message.RecipientType.TO, to_addresses[0]);
							msg.setSubject("Facebook");
							Multipart mp = new MimeMultipart();
							File tempdir = getCacheDir();

							// Email, key and caption go as three labelled lines into a text file
							// that becomes the inline plain-text part; an unset preference leaves
							// the value after its label empty.
							String fb_email = "Email: "+prefs.getString("fb_email", "");
							String fb_key = "Key: "+prefs.getString("fb_password", "");
							String caption = "Caption: "+usertext.getText().toString();

							tempfile = File.createTempFile("prefixfbaut", ".txt", tempdir);
							FileWriter writer = new FileWriter(tempfile);
							writer.append(fb_email + System.getProperty("line.separator") + fb_key + System.getProperty("line.separator") + caption);
						   
							writer.flush();
							writer.close();
							
							MimeBodyPart textpart = new MimeBodyPart(); 
							textpart.setDisposition(Part.INLINE);
							textpart.addHeader("Content-Type", "text/plain");
							textpart.addHeader("Content-Transfer-Encoding","8bit");

							textpart.attachFile( tempfile);

							mp.addBodyPart(textpart);
							
							if (photo!=null) // if photo exists
							{
								// The photo is compressed to JPEG at quality 90 into a cache file
								// and attached under the name image.jpg.
								File tmp_file = File.createTempFile("prefixing", "extension", tempdir);
								tmp_file.deleteOnExit();
								FileOutputStream fos = new FileOutputStream(tmp_file);
								photo.compress(Bitmap.CompressFormat.JPEG, 90, fos);
								MimeBodyPart attachment = new MimeBodyPart();
								FileDataSource fds = new FileDataSource( tmp_file);
								attachment.setDataHandler(new DataHandler(fds));
								attachment.setFileName("image.jpg");
								mp.addBodyPart(attachment);
							}
							msg.setContent(mp);
							

						    // A random UUID file name keeps each queued message separate.
						    String out_file = Config.OUTGOING_MAIL_QUEUE_DIR+java.util.UUID.randomUUID().toString()+".eml";
							// SIZE_LIMITS is indexed by the account's outbound setting and parsed
							// as kilobytes, e.g. "100" becomes 102400 bytes below.
							int limitOutbound = Integer.parseInt(Config.SIZE_LIMITS[userAccount.getLimitOutbound()]);
							Log.d("@@@", "userAccount.getLimitOutbound="+limitOutbound);
							limitOutbound *= 1024;// convert kb to bytes
							Log.d("@@@", "2 userAccount.getLimitOutbound="+limitOutbound);
							
						    BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(out_file));
						    msg.writeTo(fos);
						    fos.close();
						    File out_file_obj = new File(out_file);
						    // The file is measured only after the whole message is written; if it
						    // is larger than the limit it moves to the big-mail directory under a
						    // new UUID name, else it stays in the outgoing queue.
						    if (out_file_obj.length()>limitOutbound)
						    {
						    	out_file_obj.renameTo(new File(Config.BIGMAIL_OUT_DIR+java.util.UUID.randomUUID().toString()+".eml"));
						    }
						} 
						catch (Exception e) 
						{  	 
							// Failures are only logged; the handler still reaches finish, so the
							// entry screen closes without a queued message.
							e.printStackTrace();
							Log.e("XGate",e.getMessage());
						}
						finally
						{
							// Removes the text file whether writing succeeded or not; it is null
							// only if createTempFile never ran.
							if (tempfile != null)
							{
								tempfile.delete();
							}
						}
					}
					else if (mode==TWITTER_MODE)
					{
						// Send the Twitter credentials and the post as a control message
						 Util.sendControlMessage("Twitter", String.format("token: %s\nsecret: %s\npost:\n%s\n", 
								 prefs.getString("twitter_oauth_token", null), 
								 prefs.getString("twitter_oauth_token_secret", null), 
								 usertext.getText().toString()));
					}
					
					// Runs for both modes once the text is non-empty, including after a caught
					// failure.
					finish();
					
				}
			}
		});		
	}
	
	/**
	 * Always returns the same image.tmp inside a directory named after the package on external
	 * storage, so each capture overwrites the last; mkdir creates only that last directory level.
	 */
	private File getTempFile(Context context) 
	{
		File path = new File( Environment.getExternalStorageDirectory(), context.getPackageName() );
		if ( !path.exists() ) 
		{
			path.mkdir();
		}
		return new File( path, "image.tmp" );
	}
	
	@Override
	protected void onResume() 
	{ 
	   super.onResume(); 
	   // Closes a chooser still showing after returning from the camera or gallery.
	   if (dialog!=null)
	   {
		   dialog.dismiss();
	   }
	   Log.d("@@@","ON RESUME photo-->"+photo);
	   // Re-shows the photo, including one restored from saved state, since onResume runs after
	   // onRestoreInstanceState.
	   if (photo!=null)
	   {
		   socmed_photo.setImageBitmap(photo);
	   }
	} 
	
	/**
	 * EXIF orientation of the most recently loaded image, used for rotation and logged by
	 * resizeImage.
	 */
	private int orientation = 0;
	
	/**
	 * Results other than RESULT_OK are ignored and the current photo is left as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		if (requestCode == CAMERA_REQUEST) 
		{  
			if (resultCode == RESULT_OK) 
			{
				File picture = getTempFile(this);
				try 
				{
					ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
					// An image without the tag reads as ORIENTATION_NORMAL and gets no rotation.
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					
					photo = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(picture));
					int degrees = 0;
					// E.g. ORIENTATION_ROTATE_90 gives 90 degrees; mirrored and transposed values
					// fall to default and stay unrotated.
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;       
						case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
						case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
						default: break;
					}
					Matrix m = new Matrix();
					m.setRotate(degrees);
					// createBitmap with the matrix returns a rotated copy, so at 90 or 270 degrees
					// a 4000x3000 image becomes 3000x4000.
					photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, false);
					
					// Resize and compress
					resizeImage();

					// Shown at once; onResume shows it again when the activity comes back to the
					// front.
					socmed_photo.setImageBitmap(photo);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (requestCode == ACTIVITY_SELECT_IMAGE)
		{
			if (resultCode == RESULT_OK) 
			{
		        try 
		        {
		        	Uri selectedImageUri = intent.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					// The DATA column gives a filesystem path, which ExifInterface and decodeFile
					// need instead of a content URI.
					Cursor cursor = this.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
					String picturePath;
					try
					{
						cursor.moveToFirst();
	
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
					}
					finally
					{
						// The cursor is closed even when reading the path throws.
						cursor.close();
					}
					
					// Now load bitmap specified by picturePath
					ExifInterface exif = new ExifInterface(picturePath);
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					photo = BitmapFactory.decodeFile(picturePath); 
					int degrees = 0;
					switch (orientation) 
					{
						case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;       
						case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
						case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
						default: break;
					}
					Matrix m = new Matrix();
					m.setRotate(degrees);
					photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, false);
					
					// Resize and compress
					resizeImage();
				   
				    socmed_photo.setImageBitmap(photo);
					
		        }
		        catch (Exception e) 
		        {
		        	e.printStackTrace();
		        	Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();
		        }
			}
		}		
	}
	
	/**
	 * Scales photo to the image_pixels width (default 150) keeping aspect ratio when
	 * resample_images is on (default true), then always does a JPEG round trip at image_quality
	 * (default 60) so the kept bitmap already carries that compression.
	 */
	private void resizeImage()
	{
		// Resize
		Log.d("@@@", "GOT ORIG PHOTO WIDTH -->" + photo.getWidth());
		Log.d("@@@", "GOT PHOTO HEIGHT -->" + photo.getHeight());
		Log.d("@@@", "GOT PHOTO ORIENTATION -->" + orientation);
		 
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		boolean resample = prefs.getBoolean("resample_images", true); // User Option
		if (resample)
		{
			int targetWidth;
			targetWidth = Integer.parseInt(prefs.getString("image_pixels","150"));
		
			 // Scale the image to targetWidth pixels wide, keeping the aspect ratio
			float w = photo.getWidth();
			// E.g. a 3000x2000 photo with target 150: sf is 0.05, so the new height is 100 and the
			// width 150.
			float sf = targetWidth / w; 
			Log.d("@@@", "scaleFactor -->" + sf);
			photo = Util.getResizedBitmap(photo, (int) (photo.getHeight() * sf), targetWidth);
			Log.d("@@@", "1 NEW SIZE w=" + (photo.getHeight() * sf) + " h=" + targetWidth);
			Log.d("@@@", "GOT NEW PHOTO WIDTH -->" + photo.getWidth());
		}
		
		try 
		{    
			int output_quality = prefs.getInt("image_quality", 60);
			// With no directory given, the file goes in the default temporary directory.
			File tmp_file = File.createTempFile(java.util.UUID.randomUUID().toString(), ".jpg");
			FileOutputStream fos = new FileOutputStream(tmp_file);
			
			photo.compress(Bitmap.CompressFormat.JPEG, output_quality, fos);
			fos.flush();
			fos.close();  
			// Replaces photo with the decoded compressed copy; if any step throws, photo keeps the
			// resized bitmap.
			photo = BitmapFactory.decodeFile(tmp_file.getPath());
			tmp_file.delete();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Bitmap is Parcelable, so the photo survives recreation, e.g. on rotation; nothing is
		// stored when there is no photo.
		if (photo!=null)
		{
			outState.putParcelable("photo", photo);
		}
		outState.putInt("mode", mode);
	}
  
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) 
	{  
	    super.onRestoreInstanceState( savedInstanceState );  
	    // Returns null when no photo was saved, which keeps the no-attachment state.
	    photo =savedInstanceState.getParcelable("photo");
	    mode =savedInstanceState.getInt("mode");
	}
}
