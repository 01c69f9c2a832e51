/*
 * Describes one package for JSON exchange, with field names matching the JSON keys exactly,
 * underscores included, as ClassTest's sample string shows. The string constants give values such
 * fields take there, e.g. ANDROID for os, ARM_32 for arch, APK for archive_type and MD5 for
 * hashtype; unknown keys are ignored on input.
 */
package com.dranevex.message.pack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UiPackageInfo {

	public static final String ARCH_X86_32 = "X86_32";

	public static final String ARCH_X86_64 = "X86_64";

	public static final String ARCH_ARM_32 = "ARM_32";

	public static final String ARCH_ARM_64 = "ARM_64";

	public static final String OS_LINUX = "LINUX";

	public static final String OS_WINDOWS = "WINDOWS";

	public static final String OS_ANDROID = "ANDROID";

	public static final String OS_IOS = "IOS";

	public static final String ARCHIVE_TYPE_ZIP = "ZIP";

	public static final String ARCHIVE_TYPE_RAR = "RAR";

	public static final String ARCHIVE_TYPE_TAR_GZ = "TAR.GZ";

	public static final String ARCHIVE_TYPE_TAR_BZ2 = "TAR.BZ2";

	public static final String ARCHIVE_TYPE_EXE = "EXE";

	public static final String ARCHIVE_TYPE_MSI = "MSI";

	public static final String ARCHIVE_TYPE_APK = "APK";

	public static final String HASHTYPE_MD5 = "MD5";

	public static final String HASHTYPE_SHA1 = "SHA1";

	public String name;
	public String old_name;
	public String os;
	public String os_min;
	public String os_max;
	public String arch;
	public String min_updatable_version;
	public String version;
	public String hashtype;
	public String hashcode;
	public String archive_type;
	public String download_url;
	/**
	 * Stays 0 when the JSON omits size.
	 */
	public int size = 0;
	public String description;

}
