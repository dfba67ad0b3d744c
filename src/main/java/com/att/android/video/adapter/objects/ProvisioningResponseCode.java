package com.att.android.video.adapter.objects;

import java.util.EnumSet;
import java.util.Iterator;

/** The enum specifies the error states the application can be in.
 *
 */
public enum ProvisioningResponseCode {
    /** There is temporary error in provisioning, please retry after some time.
     *
     *  This is value 106 sent by AVPS service
     */
    PROVISION_TEMPORARY_ERROR_106 (106),

    /** There is temporary error in provisioning, please retry after some time.
     *
     *  This is value 107 sent by AVPS service
     */
    REPROVISION_TEMPORARY_ERROR_107 (107),

    /** Your device is not capable to make video call.
     *
     *  This is a value 123 sent by AVPS service
     */
    INCAPABLE_DEVICE_123 (123),

    /** Your device is not capable to make video call.
     *
     *  This is a value 124 sent by AVPS service
     */
    INCAPABLE_DEVICE_124 (124),

    /** Your device is not certified to make video call. Please make sure device is subsidized by the carrier
     *
     *  This is a value 125 sent by AVPS service
     */
    UNCERTIFIED_DEVICE_125 (125),

    /** Your device is not certified to make video call. Please call customer care for help.
     *
     *  This is a value 126 send by AVPS service
     */
    UNCERTIFIED_DEVICE_126 (126),

    /** There is Error in push server error, please retry after some time.
     *
     *  This is a value 127 send by AVPS service
     */
    PUSH_SERVER_ERROR_127 (127),

    /** Your account is suspended. Please call customer care for help.
     *
     *  This is a value 128 send by AVPS service
     */
    SUSPENDED_USER_128 (128),

    /** You are trying to call to user who is not capable to make Voice Video call
     *
     *  This is a value 130 send by AVPS service
     */
    B_PARTY_NOT_CAPABLE_130 (130),

    /** Your Application is out of date, Please upgrade to latest application version from message center.
     *
     *  This is a value 131 send by AVPS service, also call be generated out of range value of
     *	Application version and Supported version of AVPS Service
     */
    FORCE_UPGRADE_131 (131),

    /** You are trying to place call to different voice video service provider.
     *
     *  This is a value 132 send by AVPS service
     */
    B_PARTY_NOT_COMPATIBLE_132 (132),

    /** The call is unknown.
     *
     *  This is a value 134 send by AVPS service
     */
    UNKNOWN_CALL_134 (134),

    /** Your device is not certified to make video call.
     *
     *  This is a value 135 send by provisioning service
     */
    UNKNOWN_DEVICE_135  (135),

    /** There is not device installed in device manager
     *
     *  This is a value 136 send by provisioning service
     */
    UNKNOWN_USER_136 (136),

    /** There is error in your accounts profile.
     *
     *  This is a value 137 send by provisioning service
     */
    UNKNOWN_CONTACT_137 (137),

    /** This code indicates that the request has succeeded
     *
     *  This is a value 200 sent by AVPS service
     */
    OK_200 (200),

    /** The request has succeeded. The MSISDN has been added to the managed devices or tablets list. The MDN is updated
     *
     *	when the device refresh the roster or when performing diff sync operation.
     *
     *	This is a value 201 sent by AVPS service
     */
    CREATED_201 (201),

    /** The MSISDN in the request target could not be provisioned for video service and received no contacts for the request.
     *
     *  This is a value 204 sent by AVPS service
     */
    NO_CONTACT_204 (204),

    /** The request succeeded, but the client needs to upgrade the application to get the latest fixes or functionality enhancements.
     *
     *	This is a value 231 sent by AVPS service
     *
     */
    SUCCESSFUL_OPERATION_BUT_FORCE_UPGRADE_231 (231),

    /** This code indicates that the calling application was recently upgraded, the Home Gateway issues a 401 response
     *
     *	and the initial request fails. The second attempt to login succeeds.
     *
     *  This is a value 401 sent by AVPS service
     */
    UNAUTHORIZED_401 (401),

    /** This code indicates the provisioned device tries to log back into the target application smartphone (Smartphone causes
     *
     *  1st Gen Tablet to send error code 403). The 1st Gen Tablet automatically deprovisions (not user-initiated) and the target
     *
     *  application displays the first time provisioning screen.
     *
     *  This is a value 403 sent by AVPS service
     */
    FORBIDDEN_403 (403),

    /** This code indicates that the GDS contacts is not available during creation or edit operation
     *
     * 	This is a value 406 sent by provisioning service
     */
    NOT_ACCEPTABLE_406 (406),

    /** This code indicates that device is already provisioned
     *
     *  This is a value 409 sent by AVPS service
     */
    CONFLICT_409 (409),

    /** This code indicates that the specified terminal type provided during login does not match the criteria of any specific terminal type
     */
    UNAUTHORIZED_DEVICE_TYPE_412 (412),

    /** The request failed due to account provisioning intent
     *
     *	This value 417 is sent by AVPS service
     */
    FAILED_EXPECTATION_417  (417),

    /** The request could not be completed due to a Server error.
     *
     *  This is a value 500 sent by AVPS service
     */
    INTERNAL_SERVER_ERROR_500 (500),

    /** This code indicates that the MSISDN in the request target can not be added to the managed devices or tablets list
     *
     *	This is a value 520 sent by AVPS service
     */
    DEVICE_QUOTA_REACHED_520 (520),

    /** C2DM Registration error
     *
     *  This is a value 1000 is generated within the application
     */
    C2DM_REGISTRATION_ERROR (1000),

    /** The request has been canceled due to a different tablet provisioning request which has started before.
     *
     *	This is a value 1001 is generated within the application
     */
    TABLET_PROVISIONING_CANCELED (1001),

    /** Malformed URL exception error
     *
     *	This is a value 1002 is generated within the application
     */
    MALFORMED_URL_EXCEPTION(1002),

    /** There is some issue in the JSON Response
     *
     *	This is a value 1003 is generated within the application
     */
    JSON_EXCEPTION(1003),

    /** There is some connection issue
     *
     *  This is a value 1004 is generated within the application
     */
    HTTP_CONNECTION_ERROR(1004),

    /** Provison not initiated
     *
     *	This is a value 1005 is generated within the application
     */
    PROVISION_INIT_IS_NEEDED(1005),

    /** Device not provisioned initially, please provision the device
     *
     *  This is a value 1006 is generated within the application
     */
    PROVISION_FAILED_EXCEPTION(1006),

    /** Device already deprovisioned, performance de-provisioning failed.
     *
     *  This is a value 1007 is generated within the application
     */
    DEPROVISION_FAILED_EXCEPTION(1007),

    /** Unable to succeed the operation, please retry
     *
     *	This is a value 1100 is generated within the application
     */
    UNKNOWN(1100),

    /** The request has been canceled because one another request for bulk upload to server has completed earlier.
     *
     *  This is a value 1008 is generated within the application
     */
    BULK_UPLOAD_ALREADY_COMPLETED(1008),

    /** The bulk upload request has been completed successfully.
     *
     *  This is a value 1009 is generated within the application
     */
    BULK_UPLOAD_SUCCESS (1009),

    /** The diff request has been completed successfully.
     *
     *  This is a value 1010 is generated within the application
     */
    DIFF_SUCCESS   (1010),

    /** The diff request has failed.
    *
    *  This is a value 1011 is generated within the application
    */
    DIFF_ERROR   (1011),

    /** This code indicates that the provisioning service is not able to parse the response properly
     *
     *  This is a value -1 is generated within the application
     */
    UNABLE_TO_PARSE_RESPONSE (-1);

    /**
     * Codes must stay unique. With a duplicate code, parseFromInt would return only the constant
     * declared earlier.
     */
    private int mResponseCode;
    /**
     * @param responseCode  responseCode
     */
    private ProvisioningResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    /**
     * @return  int for ResponseCode
     */
    private int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Maps a code to its constant, or to null when no constant carries it. For example, 231 gives
     * SUCCESSFUL_OPERATION_BUT_FORCE_UPGRADE_231 and 402 gives null. -1 is a real code
     * (UNABLE_TO_PARSE_RESPONSE), not the not-found result.
     */
    public static ProvisioningResponseCode parseFromInt (int value) {
        ProvisioningResponseCode localResponseCode;
        // EnumSet iterates in declaration order, not numeric order: UNKNOWN (1100) comes before
        // 1008 to 1011. Every call scans all constants in turn.
        Iterator<ProvisioningResponseCode> iterator = EnumSet.allOf(ProvisioningResponseCode.class).iterator();
        while (iterator.hasNext()) {
            localResponseCode = iterator.next();
            if (localResponseCode.getResponseCode() == value) {
                return localResponseCode;
            }
        }
        // Callers must handle null. It is also returned for HTTP status codes that have no
        // constant here, such as 404.
        return null;
    }

}
