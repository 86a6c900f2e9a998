/*
 * Windows part of the native library "Util" that com.dallenix.util.archdep.UtilArchDep loads:
 * file copy, delete and size, volume sizes, net use connections, symbolic links and the IPv4
 * adapter list. Paths are passed to the wide-character Win32 calls.
 */
#define _WIN32_WINNT 0x0600
#include <winsock2.h>
#include <windows.h>
#include <winnetwk.h>
#include <iphlpapi.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

#include <jni.h>
#include "com_dallenix_util_archdep_UtilArchDep.h"

/* Copies a Java string into a new zero-terminated wide string, NULL for null; free() it. */
static wchar_t *newPath(JNIEnv *env, jstring s) {
	jsize len;
	wchar_t *path;
	if (s == NULL) return NULL;
	len = (*env)->GetStringLength(env, s);
	path = (wchar_t *) malloc((len + 1) * sizeof(wchar_t));
	if (path == NULL) return NULL;
	(*env)->GetStringRegion(env, s, 0, len, (jchar *) path);
	path[len] = L'\0';
	return path;
}

/* As newPath, but an empty string means none as well. */
static wchar_t *newOptional(JNIEnv *env, jstring s) {
	if (s == NULL || (*env)->GetStringLength(env, s) == 0) return NULL;
	return newPath(env, s);
}

/* dir + "\" + name in a new string. */
static wchar_t *joinPath(const wchar_t *dir, const wchar_t *name) {
	wchar_t *path = (wchar_t *) malloc((wcslen(dir) + wcslen(name) + 2) * sizeof(wchar_t));
	if (path != NULL) {
		wcscpy(path, dir);
		wcscat(path, L"\\");
		wcscat(path, name);
	}
	return path;
}

/* Throws IOException with the Windows error code between "[[" and "]]", where
 * WindowsErrCodeArchDepException reads it. */
static void throwIOException(JNIEnv *env, const char *what, DWORD code) {
	char msg[128];
	jclass cls = (*env)->FindClass(env, "java/io/IOException");
	snprintf(msg, sizeof(msg), "%s failed [[%lu]]", what, (unsigned long) code);
	if (cls != NULL) (*env)->ThrowNew(env, cls, msg);
}

typedef DWORD (*EntryFn)(const wchar_t *path, const wchar_t *to, jlong *size);

/* Calls fn on each entry of dir but "." and ".." (and on the same name under to, when to is
 * given); stops at the first error and returns it, else 0. */
static DWORD forEachEntry(const wchar_t *dir, const wchar_t *to, jlong *size, EntryFn fn) {
	WIN32_FIND_DATAW fd;
	wchar_t *pattern = joinPath(dir, L"*");
	HANDLE h;
	DWORD err = 0;
	if (pattern == NULL) return ERROR_NOT_ENOUGH_MEMORY;
	h = FindFirstFileW(pattern, &fd);
	free(pattern);
	if (h == INVALID_HANDLE_VALUE) return GetLastError();
	do {
		wchar_t *path, *toPath = NULL;
		if (wcscmp(fd.cFileName, L".") == 0 || wcscmp(fd.cFileName, L"..") == 0) continue;
		path = joinPath(dir, fd.cFileName);
		if (to != NULL) toPath = joinPath(to, fd.cFileName);
		if (path == NULL || (to != NULL && toPath == NULL)) err = ERROR_NOT_ENOUGH_MEMORY;
		else err = fn(path, toPath, size);
		free(path);
		free(toPath);
	} while (err == 0 && FindNextFileW(h, &fd));
	if (err == 0 && GetLastError() != ERROR_NO_MORE_FILES) err = GetLastError();
	FindClose(h);
	return err;
}

/* Copies a file, or a directory with everything under it, to to. */
static DWORD copyTree(const wchar_t *from, const wchar_t *to, jlong *size) {
	DWORD attr = GetFileAttributesW(from);
	if (attr == INVALID_FILE_ATTRIBUTES) return GetLastError();
	if (!(attr & FILE_ATTRIBUTE_DIRECTORY)) return CopyFileW(from, to, FALSE) ? 0 : GetLastError();
	if (!CreateDirectoryW(to, NULL) && GetLastError() != ERROR_ALREADY_EXISTS) return GetLastError();
	return forEachEntry(from, to, size, copyTree);
}

/* Deletes a file, or a directory tree; a directory link is removed, not followed. */
static DWORD deleteTree(const wchar_t *path, const wchar_t *to, jlong *size) {
	DWORD attr = GetFileAttributesW(path), err;
	if (attr == INVALID_FILE_ATTRIBUTES) return GetLastError();
	if (!(attr & FILE_ATTRIBUTE_DIRECTORY)) return DeleteFileW(path) ? 0 : GetLastError();
	if (!(attr & FILE_ATTRIBUTE_REPARSE_POINT) && (err = forEachEntry(path, NULL, size, deleteTree)) != 0) return err;
	return RemoveDirectoryW(path) ? 0 : GetLastError();
}

/* Adds the bytes of a file, or of all files in a directory tree, to size; links to
 * directories are not followed. */
static DWORD sizeTree(const wchar_t *path, const wchar_t *to, jlong *size) {
	WIN32_FILE_ATTRIBUTE_DATA data;
	if (!GetFileAttributesExW(path, GetFileExInfoStandard, &data)) return GetLastError();
	if (!(data.dwFileAttributes & FILE_ATTRIBUTE_DIRECTORY)) {
		*size += ((jlong) data.nFileSizeHigh << 32) | data.nFileSizeLow;
		return 0;
	}
	if (data.dwFileAttributes & FILE_ATTRIBUTE_REPARSE_POINT) return 0;
	return forEachEntry(path, NULL, size, sizeTree);
}

JNIEXPORT jint JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsCopyDirRecursively
	(JNIEnv *env, jclass cls, jstring from, jstring to) {
	wchar_t *fromPath = newPath(env, from), *toPath = newPath(env, to);
	jint ret = (fromPath == NULL || toPath == NULL) ? ERROR_INVALID_PARAMETER : copyTree(fromPath, toPath, NULL);
	free(fromPath);
	free(toPath);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsDeleteDirRecursively
	(JNIEnv *env, jclass cls, jstring dirToDelete) {
	wchar_t *path = newPath(env, dirToDelete);
	jint ret = (path == NULL) ? ERROR_INVALID_PARAMETER : deleteTree(path, NULL, NULL);
	free(path);
	return ret;
}

JNIEXPORT jlong JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsGetFullSize
	(JNIEnv *env, jclass cls, jstring dir) {
	wchar_t *path = newPath(env, dir);
	jlong size = 0;
	DWORD err = (path == NULL) ? ERROR_INVALID_PARAMETER : sizeTree(path, NULL, &size);
	free(path);
	if (err != 0) throwIOException(env, "GetFullSize", err);
	return size;
}

/* Sizes of the volume that holds dir, or root when dir is null or empty; throws on failure. */
static BOOL diskSpace(JNIEnv *env, jstring root, jstring dir,
	ULARGE_INTEGER *avail, ULARGE_INTEGER *total, ULARGE_INTEGER *totalFree) {
	wchar_t *path = newOptional(env, dir);
	BOOL ok;
	if (path == NULL) path = newPath(env, root);
	ok = GetDiskFreeSpaceExW(path, avail, total, totalFree);
	if (!ok) throwIOException(env, "GetDiskFreeSpaceEx", GetLastError());
	free(path);
	return ok;
}

JNIEXPORT jlong JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsGetFsFreeSize
	(JNIEnv *env, jclass cls, jstring root, jstring dir) {
	ULARGE_INTEGER avail, total, totalFree;
	return diskSpace(env, root, dir, &avail, &total, &totalFree) ? (jlong) avail.QuadPart : 0;
}

JNIEXPORT jlong JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsGetFsTotalSize
	(JNIEnv *env, jclass cls, jstring root, jstring dir) {
	ULARGE_INTEGER avail, total, totalFree;
	return diskSpace(env, root, dir, &avail, &total, &totalFree) ? (jlong) total.QuadPart : 0;
}

JNIEXPORT jlong JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsGetFsUsedSize
	(JNIEnv *env, jclass cls, jstring root, jstring dir) {
	ULARGE_INTEGER avail, total, totalFree;
	return diskSpace(env, root, dir, &avail, &total, &totalFree) ?
		(jlong) (total.QuadPart - totalFree.QuadPart) : 0;
}

JNIEXPORT jlong JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsGetTotalSize
	(JNIEnv *env, jclass cls, jstring root, jstring dir) {
	return Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsGetFsTotalSize(env, cls, root, dir);
}

/* Connects the share; an empty user or password uses the current credentials, an empty
 * localPath gives no drive letter. */
JNIEXPORT void JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsNetUseConnect
	(JNIEnv *env, jclass cls, jstring remotePath, jstring user, jstring pw, jstring localPath) {
	NETRESOURCEW res;
	wchar_t *userStr = newOptional(env, user), *pwStr = newOptional(env, pw);
	DWORD err;
	memset(&res, 0, sizeof(res));
	res.dwType = RESOURCETYPE_DISK;
	res.lpRemoteName = newPath(env, remotePath);
	res.lpLocalName = newOptional(env, localPath);
	err = WNetAddConnection2W(&res, pwStr, userStr, 0);
	free(res.lpRemoteName);
	free(res.lpLocalName);
	free(userStr);
	free(pwStr);
	if (err != NO_ERROR) throwIOException(env, "WNetAddConnection2", err);
}

/* Cancels the connection of a drive letter, or the connections without one to a share. */
JNIEXPORT void JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsNetUseDisconnect
	(JNIEnv *env, jclass cls, jstring localPath) {
	wchar_t *name = newPath(env, localPath);
	DWORD err = WNetCancelConnection2W(name, 0, TRUE);
	free(name);
	if (err != NO_ERROR) throwIOException(env, "WNetCancelConnection2", err);
}

/* 1 when a current connection has remotePath as its remote name (case ignored), else 0. */
JNIEXPORT jint JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsIsNetUseConnected
	(JNIEnv *env, jclass cls, jstring remotePath) {
	wchar_t *name = newPath(env, remotePath);
	NETRESOURCEW *res = (NETRESOURCEW *) malloc(16384);
	HANDLE h;
	DWORD err, count, size, i;
	jint found = 0;
	err = (res == NULL) ? ERROR_NOT_ENOUGH_MEMORY : WNetOpenEnumW(RESOURCE_CONNECTED, RESOURCETYPE_DISK, 0, NULL, &h);
	if (err == NO_ERROR) {
		do {
			count = (DWORD) -1;
			size = 16384;
			err = WNetEnumResourceW(h, &count, res, &size);
			for (i = 0; err == NO_ERROR && i < count && !found; i++) {
				found = name != NULL && res[i].lpRemoteName != NULL && _wcsicmp(res[i].lpRemoteName, name) == 0;
			}
		} while (err == NO_ERROR && !found);
		WNetCloseEnum(h);
	}
	free(res);
	free(name);
	if (!found && err != NO_ERROR && err != ERROR_NO_MORE_ITEMS) throwIOException(env, "WNetEnumResource", err);
	return found;
}

/* Creates a symbolic link at file pointing to osFile, a directory link when osFile is a
 * directory. */
JNIEXPORT void JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsSoftlink
	(JNIEnv *env, jclass cls, jstring file, jstring osFile) {
	wchar_t *link = newPath(env, file), *target = newPath(env, osFile);
	DWORD attr = GetFileAttributesW(target);
	DWORD flags = (attr != INVALID_FILE_ATTRIBUTES && (attr & FILE_ATTRIBUTE_DIRECTORY)) ? SYMBOLIC_LINK_FLAG_DIRECTORY : 0;
	BOOL ok = CreateSymbolicLinkW(link, target, flags);
	DWORD err = GetLastError();
	free(link);
	free(target);
	if (!ok) throwIOException(env, "CreateSymbolicLink", err);
}

/* The row {name, hwaddr, ipaddr, mask} of an adapter: its friendly name, the MAC as ipconfig
 * prints it with ':' for '-', its first IPv4 address and that address's mask. */
static jobjectArray newRow(JNIEnv *env, jclass strCls, IP_ADAPTER_ADDRESSES *a) {
	char hw[3 * MAX_ADAPTER_ADDRESS_LENGTH + 1] = "", ip[16], mask[16];
	unsigned char *b = (unsigned char *) &((struct sockaddr_in *) a->FirstUnicastAddress->Address.lpSockaddr)->sin_addr;
	ULONG prefix = a->FirstUnicastAddress->OnLinkPrefixLength;
	unsigned long m = (prefix == 0) ? 0 : (0xFFFFFFFFUL << (32 - prefix)) & 0xFFFFFFFFUL;
	jstring cols[4];
	jobjectArray row = (*env)->NewObjectArray(env, 4, strCls, NULL);
	ULONG i;
	if (row == NULL) return NULL;
	for (i = 0; i < a->PhysicalAddressLength; i++) {
		sprintf(hw + strlen(hw), "%s%02X", i ? ":" : "", a->PhysicalAddress[i]);
	}
	sprintf(ip, "%u.%u.%u.%u", b[0], b[1], b[2], b[3]);
	sprintf(mask, "%lu.%lu.%lu.%lu", m >> 24, (m >> 16) & 255, (m >> 8) & 255, m & 255);
	cols[0] = (*env)->NewString(env, (const jchar *) a->FriendlyName, (jsize) wcslen(a->FriendlyName));
	cols[1] = (*env)->NewStringUTF(env, hw);
	cols[2] = (*env)->NewStringUTF(env, ip);
	cols[3] = (*env)->NewStringUTF(env, mask);
	for (i = 0; i < 4; i++) {
		(*env)->SetObjectArrayElement(env, row, i, cols[i]);
		(*env)->DeleteLocalRef(env, cols[i]);
	}
	return row;
}

/* An adapter gets a row when it has an IPv4 address; the loopback pseudo-interface, which
 * ipconfig does not list, is left out. */
static int listed(const IP_ADAPTER_ADDRESSES *a) {
	return a->IfType != IF_TYPE_SOFTWARE_LOOPBACK && a->FirstUnicastAddress != NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeWindowsGetNetInterfaces
	(JNIEnv *env, jclass cls) {
	ULONG size = 16384, err;
	IP_ADAPTER_ADDRESSES *list = NULL, *first, *a;
	jclass strCls = (*env)->FindClass(env, "java/lang/String");
	jclass rowCls = (*env)->FindClass(env, "[Ljava/lang/String;");
	jobjectArray rows = NULL;
	jsize n = 0;
	do {
		free(list);
		list = (IP_ADAPTER_ADDRESSES *) malloc(size);
		err = (list == NULL) ? ERROR_NOT_ENOUGH_MEMORY : GetAdaptersAddresses(AF_INET,
			GAA_FLAG_SKIP_ANYCAST | GAA_FLAG_SKIP_MULTICAST | GAA_FLAG_SKIP_DNS_SERVER, NULL, list, &size);
	} while (err == ERROR_BUFFER_OVERFLOW);
	if (err != NO_ERROR && err != ERROR_NO_DATA) {
		throwIOException(env, "GetAdaptersAddresses", err);
	} else if (strCls != NULL && rowCls != NULL) {
		first = (err == NO_ERROR) ? list : NULL;
		for (a = first; a != NULL; a = a->Next) {
			if (listed(a)) n++;
		}
		rows = (*env)->NewObjectArray(env, n, rowCls, NULL);
		n = 0;
		for (a = first; rows != NULL && a != NULL; a = a->Next) {
			if (listed(a)) {
				jobjectArray row = newRow(env, strCls, a);
				if (row == NULL) break;
				(*env)->SetObjectArrayElement(env, rows, n++, row);
				(*env)->DeleteLocalRef(env, row);
			}
		}
	}
	free(list);
	return rows;
}
