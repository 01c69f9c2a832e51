/*
 * Parses a sample package-description JSON string into UiPackageInfo and prints it; since
 * UiPackageInfo defines no toString, the output is Object's default class-and-hash form. The inner
 * classes are non-static, so each needs an enclosing ClassTest instance.
 */
package com.dranevex.message.test;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dranevex.message.json.JsonUtils;
import com.dranevex.message.pack.UiPackageInfo;

public class ClassTest {

	class A {
		public String s = "A";

		@JsonIgnore
		public String ignore = "";
	}

	class B extends A {
		/**
		 * Hides A.s rather than overriding it, so a B object holds both values.
		 */
		public String  s = "B";
		B(){
			super();
		}
	}

	class C {
		public String c = "";

		public C(String c) {
			this.c = c;
		}
	}

	public static void main(String[] args) {
		String json = "{\t\"name\" : \"com.dranevex.boardat.terminal\",\t\"old_name\" : \"\",\t\"os\" : \"ANDROID\",\t\"os_min\" : \"19\",\t\"os_max\" : \"19\",\t\"arch\" : \"ARM_32\",\t\"min_updatable_version\" : \"1.3\",\t\"version\" : \"1.10\",\t\"hashtype\" : \"MD5\",\t\"hashcode\" : \"4E1548367A17CBADFEC64B60F7AA1E17\",\t\"archive_type\" : \"APK\",\t\"download_url\" : \"http://updates.example/files/android/Terminal-1.10_protected_signed.apk\",\t\"size\" : 0,\t\"description\" : \"\"}";
		UiPackageInfo info = JsonUtils.fromJson(json, UiPackageInfo.class);
		System.out.println(info);
	}

	class Notifier implements Runnable {
		public A a = null;

		public Notifier(A a) {
			this.a = a;
		}

		@Override
		public void run() {
			System.out.println("notify");
			// notify() must run while holding a's monitor, else it throws
			// IllegalMonitorStateException; a null a fails here with NullPointerException.
			synchronized (a) {
				a.notify();
			}
		}
	}

}
