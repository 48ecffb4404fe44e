/*
 * A thin Java front for native byte-array encryption and decryption. Each call loads the
 * cppframework library and returns the native method's result; repeat loads of an already-loaded
 * library are no-ops.
 */
package com.lantatra.cpppluginframework.jni;

public class CpppluginFrameworkJniInterface {
	 //暗号化
	 public static byte[] encrypt(byte[] byteText){
		 //loadLibraryで"cppframework"という名前のライブラリを読み込む。
		 //ライブラリのファイル名がlibcppframework.soの場合、
		 //loadLibraryに渡す文字列は"cppframework"になる。
		 System.loadLibrary("cppframework");
		 //下で定義しているネイティブメソッドを呼び出す
		 return EncryptInCpp(byteText);
	 }
	 //暗号化(ネイティブな実装)
	 static native byte[] EncryptInCpp(byte[] byteText);
	 
	 
	 //複合化
	 public static byte[] decrypt(byte[] byteText){
		 System.loadLibrary("cppframework");
		 return DecryptInCpp(byteText);
	 }
	 //複合化(ネイティブな実装)
	 static native byte[] DecryptInCpp(byte[] byteText);
}
