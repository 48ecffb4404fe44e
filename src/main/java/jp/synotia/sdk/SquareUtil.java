/*
 * Static helpers shared across the SDK: server date parsing and formatting, intent and permission
 * checks, text spans and input filters, content-URI path lookup, downsampled bitmap loading and
 * PNG encoding. It also covers AES encryption in ECB mode with hex text and CBC mode with Base64
 * text, random bytes and HMAC-SHA256. Several helpers catch their own failures, log them through
 * SquareLog and return null, while loadScaledBitmap, hasPermission and hmacSha256 pass their
 * checked exceptions to the caller.
 */
package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SquareUtil {
    /**
     * Full-width space U+3000, which trim strips just like ASCII space and control characters.
     */
    private static final char IDEOGRAPHIC_SPACE = '\u3000';
    
    /**
     * A new formatter is built on each call, so concurrent callers share no SimpleDateFormat
     * state. The text is read in the device's default time zone, and a parse failure is logged and
     * yields null.
     */
    @SuppressLint("SimpleDateFormat")
    public static Date stringToDate(String dateStr) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT_FOR_SERVER);
        
        Date date = null;
        
        try {
            date = f.parse(dateStr);
        } catch (ParseException e) {
            SquareLog.e(false, e.getMessage(), e);
        }
        
        return date;
    }
    
    /**
     * Uses the same pattern and default time zone as stringToDate, so a Date formatted here parses
     * back to the same second.
     */
    @SuppressLint("SimpleDateFormat")
    public static String dateToStringForServer(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT_FOR_SERVER);
        
        return f.format(date);
    }
    
    /**
     * Wraps the URI in an ACTION_VIEW intent and asks canOpenIntent whether anything can show it.
     */
    public static boolean canOpenIntentUri(Context context, String intentUri) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));

        return canOpenIntent(context, i);
    }

    /**
     * Flags 0 apply no MATCH_DEFAULT_ONLY filter, so activities without the DEFAULT category also
     * count; true means at least one activity resolved.
     */
    public static boolean canOpenIntent(Context context, Intent intent) {
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        return apps.size() > 0;
    }

    /**
     * Looks only at the permissions this app requests in its manifest, not whether they are
     * granted at run time. The match is exact and case-sensitive, and NameNotFoundException goes
     * to the caller.
     */
    public static boolean hasPermission(Context context, String permission) throws PackageManager.NameNotFoundException{
        PackageManager packManager = context.getPackageManager();
        PackageInfo packageInfo = packManager.getPackageInfo(context.getPackageName(),PackageManager.GET_PERMISSIONS);
        String[] permissions = packageInfo.requestedPermissions;
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                if (permission.equals(permissions[i])) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Joins each element's toString with the separator between elements and none after the last.
     * For example, [a, b, c] with "," gives "a,b,c", and an empty list gives "". A null element
     * throws NullPointerException at toString.
     */
    public static String createStringWithSepareterStringFromArray(List<?> array, String separeter) {
        StringBuilder builder = new StringBuilder();
        Object[] objectArray = array.toArray();
        for (int i = 0; i < objectArray.length; i++) {
            builder.append(objectArray[i].toString());
            if (i == objectArray.length-1) {
                continue;
            }
            builder.append(separeter);
        }
        return builder.toString();
    }
    
    /**
     * Only the first occurrence of name is styled. The message comes back as a plain String when
     * name is null, empty or absent.
     */
    public static CharSequence createSpannedMessageIfNeeded(Context context, String message, String name) {
        if (name == null || name.length() == 0) {
            return message;
        }
        int index = message.indexOf(name);
        if (index < 0) {
            return message;
        }
        
        SpannableString ret = new SpannableString(message);
        StyleSpan style = new StyleSpan(Typeface.BOLD);
        // Converts 15 sp to pixels and rounds to nearest: at scaledDensity 2.0 it computes 30.5,
        // which truncates to 30; at 1.5 it gives 23.
        int textSize = (int) (context.getResources().getDisplayMetrics().scaledDensity * 15.0 + 0.5);
        AbsoluteSizeSpan absSize = new AbsoluteSizeSpan(textSize);
        ret.setSpan(style, index, index+name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ret.setSpan(absSize, index, index+name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ret;
    }
    
    /**
     * A file URI yields its path directly. A content URI is looked up through the DATA column of
     * its first row. Any other scheme, a null cursor or an empty result yields null.
     */
    public static String getFilePath(Context context, Uri uri) {
        String path = null;
        String scheme = uri.getScheme();
        
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return getFilePathForKitKat(context, uri);
            }
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    path = cur.getString(0);
                }
                cur.close();
            }
        }
        
        return path;
    }
    
    /**
     * Same lookup through the query overload that also takes a cancellation signal, here null; it
     * returns the DATA column of the first row or null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getFilePathForKitKat(Context context, Uri uri) {
        String path = null;
        ContentResolver cr = context.getContentResolver();
        
        Cursor cur = cr.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                path = cur.getString(0);
            }
            cur.close();
        }
        
        return path;
    }

    /**
     * Decodes in two passes. The first reads only the image bounds; the stream is then reopened,
     * because that pass consumed it, and the full decode follows. A power-of-two sample size is
     * used only when both dimensions exceed twice the target, and IOException from opening or
     * closing goes to the caller.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bmp = null;
        InputStream in = null;
        try{
            in = context.getContentResolver().openInputStream(uri);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            in = null;

            // If the bounds pass fails, outWidth and outHeight are -1, the ratios go negative and
            // the unscaled branch is taken.
            float scaleW = (float)options.outWidth / width;
            float scaleH = (float)options.outHeight / height;
            SquareLog.d(false, "loadScaledBitmap imageW:" + options.outWidth + " imageH:" + options.outHeight);
            SquareLog.d(false, "loadScaledBitmap scaleW:" + scaleW + " scaleH:" + scaleH);

            if(scaleW > 2 && scaleH > 2){ // 縦横とも2倍を超える場合のみ間引いて読み込む
                // Picks the largest power of two strictly below the floored larger ratio, and 2
                // when that floor is 2. For example, 4000x3000 into 500x500 gives ratios 8 and 6
                // and maxScale 8; the loop stops at next 8, leaving scale 4 and a decoded size of
                // about 1000x750.
                int scale = 2;
                int maxScale = (int) Math.floor(Math.max(scaleW, scaleH));
                int next = 2;
                while(maxScale > next) {
                    scale = next;
                    next *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                SquareLog.d(false, "loadScaledBitmap sample size: " + scale);
                in = context.getContentResolver().openInputStream(uri);
                bmp = BitmapFactory.decodeStream(in, null, options);
                in.close();
            }
            else{
                SquareLog.d(false, "loadScaledBitmap notscaled");
                in = context.getContentResolver().openInputStream(uri);
                bmp = BitmapFactory.decodeStream(in);
                in.close();               
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return bmp;
    }
    
    // U+20以下の文字と全角スペースを前後から取り除く
    public static CharSequence trim(CharSequence str) {
        int len = str.length();
        int start = 0;
        int end = len;

        while (start < len) {
            if (str.charAt(start) <= 0x20 || str.charAt(start) == IDEOGRAPHIC_SPACE) {
                start++;
            } else {
                break;
            }
        }
        while (end > start) {
            if (str.charAt(end - 1) <= 0x20 || str.charAt(end - 1) == IDEOGRAPHIC_SPACE) {
                end--;
            } else {
                break;
            }
        }

        return str.subSequence(start, end);
    }
    
    
    /////////////////////////////////////////////////////
    // 暗号化
    /////////////////////////////////////////////////////
    
    @SuppressLint("TrulyRandom")
    public static String encrypt(byte[] str, byte[] key) {
        String secretText = null;
        SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
        
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, sksSpec);
            byte[] encByte = c.doFinal(str);
            secretText = toHexString(encByte);
        } catch (Exception ex) {
            SquareLog.e(false, ex.getMessage(), ex);
        }
      
        return secretText;
    }
    
    /**
     * Reverses the ECB encrypt: hex text to bytes, then AES decryption with padding removed. A
     * wrong key, bad padding or non-hex text is caught and yields null.
     */
    public static byte[] decrypt(String secretText, byte[] key){
        byte[] clearText = null;      
        SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
  
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, sksSpec);
            clearText = c.doFinal(fromHexString(secretText));

        } catch (Exception ex) {
            SquareLog.e(false, ex.getMessage(), ex);
        }

        return clearText;
    }

    /**
     * AES in CBC mode with PKCS7 padding, returned as single-line Base64. The IV must be 16 bytes,
     * and the same IV must be given to the matching decrypt.
     */
    @SuppressLint("TrulyRandom")
    public static String encrypt(byte[] byteStr, byte[] iv, byte[] key) {
        String v = null;
        AlgorithmParameterSpec ivParamsSpec = new IvParameterSpec(iv);
        SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
            c.init(Cipher.ENCRYPT_MODE, sksSpec, ivParamsSpec);
            v = Base64.encodeToString(c.doFinal(byteStr), Base64.NO_WRAP);
        } catch (Exception ex) {
            SquareLog.e(false, ex.getMessage(), ex);
        }
        
        return v;
    }
    
    public static byte[] decrypt(String secretText, byte[] iv, byte[] key) {
        // Decoding happens outside the try, so text that is not valid Base64 throws
        // IllegalArgumentException to the caller instead of returning null.
        byte[] byteText = Base64.decode(secretText, Base64.NO_WRAP);
        AlgorithmParameterSpec ivParamsSpec = new IvParameterSpec(iv);
        SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
        byte[] clearText = null;
 
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
            c.init(Cipher.DECRYPT_MODE, sksSpec, ivParamsSpec);
            clearText = c.doFinal(byteText);
        } catch (Exception ex) {
            SquareLog.e(false, ex.getMessage(), ex);
        }

        return clearText;
    }

      /**
       * Fills the requested number of bytes from a new SecureRandom; 16 fits an AES-128 key or a
       * CBC IV, and a negative count throws NegativeArraySizeException.
       */
      public static byte[] createRandomBytes(int numBytes) {  
          byte[] byteArray = new byte[numBytes];
          SecureRandom random = new SecureRandom();
          random.nextBytes(byteArray);
        
          return byteArray;
      }

      /////////////////////////////////////////////////////
      // バイト配列<-> Hex文字列変換
      /////////////////////////////////////////////////////
      private static String toHexString(byte[] bytes) {
          StringBuffer hexString = new StringBuffer();
          for (int i = 0; i < bytes.length; i++) {
              // Masking with 0xFF turns a negative byte into 0 to 255 before formatting: byte -1
              // becomes "ff", and 10 becomes "a", which is then padded to "0a".
              String hexByte = Integer.toHexString(0xFF & bytes[i]);
              if (hexByte.length() < 2) {
                  hexByte = "0" + hexByte;
              }
              hexString.append(hexByte);
          }
          
          return new String(hexString);
      }

      /**
       * Reads the text in character pairs, so "0aff" gives {10, -1}. An odd trailing character is
       * dropped, and a non-hex pair throws NumberFormatException.
       */
      private static byte[] fromHexString(String hex) {
          byte[] bytes = new byte[hex.length() / 2];
          for (int i = 0; i < hex.length() / 2; i++) {
              bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
          }
          
          return bytes;
      }
      
      public interface Predicate<T> {
        boolean test(T t);
      }
      
      /**
       * Returns a new list holding the matching rows in their original order and leaves the input
       * list unchanged.
       */
      public static <T> List<T> findAll(List<T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<T>();
        for (T row : list) {
            if (predicate.test(row)) {
                result.add(row);
            }
        }
        
        return result;
      }

      /**
       * Also matches the empty string, so a deletion, which passes an empty source, is always
       * allowed.
       */
      public static final Pattern NUM_PATTERN = Pattern.compile("^[0-9]*$");
      public static final InputFilter NUM_FILTER = new InputFilter() {
    	  @Override
    	  public CharSequence filter(CharSequence source, int start, int end,
    			  Spanned dest, int dstart, int dend) {
    		  // Tests the whole inserted text, so one non-digit rejects the whole insertion; for
    		  // example, pasting "12a" inserts nothing.
    		  Matcher m = NUM_PATTERN.matcher(source);

    		  if (!m.matches()) {
    			  return "";
    		  }
    		  return source;
    	  }
      };
      
      /**
       * Matches tab, newline, vertical tab, form feed and carriage return, but not a plain space.
       */
      public static final Pattern INAVLID_SPACE_PATTERN = Pattern.compile("[\\t\\n\\x0B\\f\\r]");
      public static final InputFilter INVALID_SPACE_FILTER = new InputFilter() {
          @Override
          public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {    
              Matcher m = INAVLID_SPACE_PATTERN.matcher(source);
              // find(0) resets the matcher and searches from the start. Each match becomes one
              // space, so "a\tb" is inserted as "a b"; replaceAll returns a plain String, dropping
              // any spans in the source.
              if(m.find(0)){
                  return m.replaceAll(" ");
              }
              return source;
          }
      };
      
      /**
       * Returns null when the bitmap cannot be loaded or decoded. The bitmap is recycled in
       * finally once the PNG bytes exist, so the caller only ever holds the byte copy.
       */
      public static byte[] loadScaledPNGImage(Context context, Uri uri, int width, int height) {
          Bitmap bmp;
		try {
			bmp = loadScaledBitmap(context, uri, width, height);
			if (bmp == null) {
			    return null;
			}
		} catch (IOException e) {
			SquareLog.e(false, e.getMessage(), e);
		      return null;
		}
        try {
            return createPNGImage(bmp);
        } finally {
            bmp.recycle();
        }
      }

      public static byte[] createPNGImage(Bitmap bmp) {
          byte[] pngData = null;
          ByteArrayOutputStream out = new ByteArrayOutputStream();

          // PNG is lossless, so the quality argument 0 is ignored; a failed compress leaves the
          // result null.
          if (bmp.compress(Bitmap.CompressFormat.PNG, 0, out)) {
              pngData = out.toByteArray();

              try {
                 out.close();
              } catch(IOException e) {
                  SquareLog.e(false, e.getMessage(), e);
              }
          }
          
          return pngData;
      }

       /**
        * The name is the current time in milliseconds plus the extension, for example
        * "<millis>.png"; two calls in the same millisecond give the same name.
        */
       public static String createDummyFileName(String ext) {
           return System.currentTimeMillis() + "." + ext;
       }

       /**
        * round holds eight values, an x and y radius for each corner, clockwise from the top-left.
        * The resource bitmap is tiled in both directions across the rounded shape.
        */
       public static Drawable createRoundRectTextureDrawable(Resources res, int bitmapResId, float[] round) {
           PaintDrawable paintDrawable = new PaintDrawable();
           paintDrawable.setCornerRadii(round);

           Bitmap bitmap = BitmapFactory.decodeResource(res, bitmapResId);
           BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

           paintDrawable.getPaint().setShader(shader);
           return paintDrawable;
       }
       
       /**
        * Returns the 32-byte HMAC-SHA256 of baseString under the given key; algorithm and key
        * errors go to the caller.
        */
       public static byte[] hmacSha256(byte[] baseString, byte[] keyString) throws NoSuchAlgorithmException, InvalidKeyException {
             SecretKey secretKey = null;
             Mac mac = null;
             
             secretKey = new SecretKeySpec(keyString, "HmacSHA256" );
             mac = Mac.getInstance("HmacSHA256");
             mac.init(secretKey);
             
             return mac.doFinal(baseString);
       }
       
       /**
        * Multiplies by density and truncates, so 10 at density 1.5 gives 15, and 3 at 1.5 gives 4
        * because 4.5 is cut down.
        */
       public static int pixelToDip(DisplayMetrics metrics, int pixel) {
           return (int) (pixel * metrics.density);
       }
    
    /**
     * Uses a 24-hour clock and carries no time zone, so both ends must agree on the zone used.
     */
    private final static String DATE_FORMAT_FOR_SERVER = "yyyy-MM-dd HH:mm:ss";
    
}
