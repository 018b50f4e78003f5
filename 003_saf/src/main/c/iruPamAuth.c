/*
 * Native side of com.ibm.saf.coreTasks.BaseAgent.checkUser(String user, String pwd):
 * checks a user name and password through Linux-PAM (service "other") and returns the PAM
 * result code that com.ibm.saf.coreTasks.PamCodes lists: 0 when pam_authenticate and then
 * pam_acct_mgmt succeed, else the first failing call's code.
 * Built by 003_saf/pom.xml into <doc root>/native/ as libiruPamAuth-amd64.so (x86-64) or
 * libiruPamAuth.so (other Linux), the names ServerUtils.loadLibrary loads.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <security/pam_appl.h>

/* Answers every PAM prompt: the password for hidden input, the user name for echoed input. */
static int conv(int num_msg, const struct pam_message **msg, struct pam_response **resp, void *appdata)
{
	const char **cred = (const char **) appdata;
	struct pam_response *r = calloc(num_msg, sizeof(struct pam_response));
	int i;

	if (r == NULL)
		return PAM_BUF_ERR;
	for (i = 0; i < num_msg; i++) {
		if (msg[i]->msg_style == PAM_PROMPT_ECHO_OFF)
			r[i].resp = strdup(cred[1]);
		else if (msg[i]->msg_style == PAM_PROMPT_ECHO_ON)
			r[i].resp = strdup(cred[0]);
	}
	*resp = r;
	return PAM_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_ibm_saf_coreTasks_BaseAgent_checkUser(JNIEnv *env, jobject obj, jstring user, jstring pwd)
{
	const char *cred[2];
	struct pam_conv pc = { conv, cred };
	pam_handle_t *pamh = NULL;
	int rc;

	if (user == NULL || pwd == NULL)
		return PAM_AUTH_ERR;
	cred[0] = (*env)->GetStringUTFChars(env, user, NULL);
	cred[1] = (*env)->GetStringUTFChars(env, pwd, NULL);

	rc = pam_start("other", cred[0], &pc, &pamh);
	if (rc == PAM_SUCCESS) {
		rc = pam_authenticate(pamh, PAM_SILENT);
		if (rc == PAM_SUCCESS)
			rc = pam_acct_mgmt(pamh, PAM_SILENT);
		pam_end(pamh, rc);
	}

	(*env)->ReleaseStringUTFChars(env, user, cred[0]);
	(*env)->ReleaseStringUTFChars(env, pwd, cred[1]);
	return rc;
}
