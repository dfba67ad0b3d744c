package com.att.uinbox.login;

/**
 * Login status values. Every value here ends up in LoginController's login status (a long), which
 * the set-up screens read to route: 200 is success, 4007 a general failure, the TGuard codes are
 * the errorCode= values of a TGuard reply with the dots removed (201.2 -> 2012).
 */
public final class LoginConstants {

	private LoginConstants() {
	}

	/** Errors a TGuard token request can end with. */
	public enum TGuardTokenErrorCodes {
		/** No TGuard reply, or no errorCode= to be read in it (see TGuardController.extractTguardTokenError). */
		UNDEFINED(900L),
		INVALID_CREDENTIALS_201(201L),
		TOKEN_CORRUPTED_EXPIRED_202(202L),
		/** errorCode=201.2: the authorization code was refused; the login goes on. */
		INVALID_AUTHZ_CODE_201_2(2012L);

		private final long errorCode;

		private TGuardTokenErrorCodes(long errorCode) {
			this.errorCode = errorCode;
		}

		public long getErrorCode() {
			return errorCode;
		}
	}

	/** Outcome of a Nimbus login. */
	public enum NimbusLoginStatus {
		SUCCESS(200L),
		FAILED(4007L),
		FAILED_NEED_TO_RETRY(10005L),
		FAILED_ACCOUNT_NOT_PROVISIONED_YET(10006L),
		FAILED_ACCOUNT_DELETED_WHILE_IN_STEADY_STATE(10007L);

		private final long status;

		private NimbusLoginStatus(long status) {
			this.status = status;
		}

		public long getStatus() {
			return status;
		}
	}

	/** Outcome of a Nimbus provisioning request. */
	public enum NimbusProvisioningStatus {
		SUCCESS(200L),
		FAILED(4007L),
		FAILED_NEED_TO_RETRY(10008L),
		PROVISIONING_UNAVAILABLE(10009L);

		private final long status;

		private NimbusProvisioningStatus(long status) {
			this.status = status;
		}

		public long getStatus() {
			return status;
		}

		/** State of the subscriber's account as the provisioning server reports it. */
		public enum AccountState {
			UNKNOWN,
			PROVISIONED,
			NOT_PROVISIONED,
			INVALID_COOKIES,
			CORRUPTED
		}
	}

	/** The name of the TGuard error with this code, for the log. */
	public static String toTguardTokenErrorString(long code) {
		for (TGuardTokenErrorCodes error : TGuardTokenErrorCodes.values()) {
			if (error.getErrorCode() == code) {
				return error.name();
			}
		}
		return "unknown " + code;
	}
}
