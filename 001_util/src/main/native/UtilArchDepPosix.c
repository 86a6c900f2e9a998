/*
 * POSIX part of the native library "Util" that com.dallenix.util.archdep.UtilArchDep loads:
 * the timed connect check used on Solaris, and nativeTest. Builds on Solaris and Linux alike.
 */
#include <jni.h>
#include "com_dallenix_util_archdep_UtilArchDep.h"

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

/*
 * Tries a non-blocking connect, waiting at most timeoutSecs. Returns 0 when it connected (the
 * socket is closed again), 2 on timeout and 1 on any other failure; the Java side only reports
 * 2, and the Socket it opens next reports any other error itself.
 */
JNIEXPORT jint JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeSolarisCheckSocketConnect
	(JNIEnv *env, jclass cls, jstring ipAddr, jint port, jint timeoutSecs) {
	struct addrinfo hints, *addr = NULL;
	char portStr[16];
	const char *host;
	int ret = 1;

	if (ipAddr == NULL) return 1;
	host = (*env)->GetStringUTFChars(env, ipAddr, NULL);
	if (host == NULL) return 1;
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(portStr, sizeof(portStr), "%d", (int) port);
	if (getaddrinfo(host, portStr, &hints, &addr) == 0) {
		int fd = socket(addr->ai_family, addr->ai_socktype, addr->ai_protocol);
		if (fd != -1) {
			fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
			if (connect(fd, addr->ai_addr, addr->ai_addrlen) == 0) {
				ret = 0;
			} else if (errno == EINPROGRESS) {
				// writable once the connect is done, whether it worked or not
				struct pollfd pfd;
				int polled;
				pfd.fd = fd;
				pfd.events = POLLOUT;
				do {
					polled = poll(&pfd, 1, timeoutSecs * 1000);
				} while (polled == -1 && errno == EINTR);
				if (polled == 0) {
					ret = 2;
				} else if (polled == 1) {
					int err = 0;
					socklen_t len = sizeof(err);
					if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0) ret = 0;
				}
			}
			close(fd);
		}
		freeaddrinfo(addr);
	}
	(*env)->ReleaseStringUTFChars(env, ipAddr, host);
	return ret;
}

/* Returns normally once the library is loaded. */
JNIEXPORT void JNICALL Java_com_dallenix_util_archdep_UtilArchDep_nativeTest
	(JNIEnv *env, jclass cls) {
}
