/*
 * Stand-in for the jni_md.h of a Windows JDK, which the Linux JDK lacks: only what jni.h needs,
 * so that Util.dll (001_util/src/main/native/UtilArchDepWindows.c) cross-compiles with MinGW-w64.
 */
#ifndef _JAVASOFT_JNI_MD_H_
#define _JAVASOFT_JNI_MD_H_

#define JNIEXPORT __declspec(dllexport)
#define JNIIMPORT __declspec(dllimport)
#define JNICALL __stdcall

typedef int jint;
typedef long long jlong;
typedef signed char jbyte;

#endif
