package com.dorbevex.android.internal.utils;

import com.dorbevex.android.internal.utils.tune.TuneVersion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads the Tune SDK's user and device identifiers through reflection, so this class compiles and
 * loads without the Tune library. Getters return null until setUp completes.
 */
public class TuneSDKInteractor {

    private Class<?> tuneClass;
    private Method getUserIdTuneMethod;
    private Method getDeviceIdTuneMethod;
    private Method getInstanceTuneMethod;
    private Object tuneInstanceObject;

    private String tuneVersion;
    private String tuneUserId;
    private String tuneDeviceId;

    /**
     * Set the Tune SDK class target if available
     *
     * @throws ClassNotFoundException
     */
    private void setTuneSDKClass() throws ClassNotFoundException {
        tuneClass = Class.forName("com.tune.Tune");
    }

    /**
     * Set Tune SDK version, making the version getter accessible if needed
     *
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private void setTuneVersion() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        Method getVersionTuneMethod = tuneClass.getDeclaredMethod("getSDKVersion");

        if (!getVersionTuneMethod.isAccessible()) {

            getVersionTuneMethod.setAccessible(true);
        }

        // getSDKVersion is static, so the receiver passed to invoke is ignored. A null version
        // makes toString throw NullPointerException.
        tuneVersion = getVersionTuneMethod.invoke(tuneClass).toString();
    }

    /**
     * Update the Tune SDK class target if 6.x.x version is used
     *
     * @throws ClassNotFoundException
     */
    private void updateTuneClassFromVersion() throws ClassNotFoundException {

        // Needs tuneVersion set first; calling this before setTuneVersion throws
        // NullPointerException.
        if (tuneVersion.equals(TuneVersion.VERSION_6.name)) {

            tuneClass = Class.forName("com.tune.TuneInternal");
        }
    }

    /**
     * setup TuneClass, TuneVersion,...
     *
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    void setUp() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, java.lang.reflect.InvocationTargetException {

        // Order matters: the version is always read from com.tune.Tune, then tuneClass may switch
        // to TuneInternal before getInstance and the id getters are looked up on it.
        setTuneSDKClass();

        setTuneVersion();

        updateTuneClassFromVersion();

        setTuneGetInstanceMethod();

        setTuneInstance();

        setGetUserIdTuneMethod();

        setTuneUserId();

        setTuneGetDeviceIdTuneMethod();

        setTuneDeviceId();
    }

    /**
     * Set the method to get the static instance object
     *
     * @throws NoSuchMethodException
     */
    private void setTuneGetInstanceMethod() throws NoSuchMethodException {

        getInstanceTuneMethod = tuneClass.getDeclaredMethod("getInstance");
    }

    /**
     * Set the instance of Tune SDK instance class
     *
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private void setTuneInstance() throws IllegalAccessException, java.lang.reflect.InvocationTargetException {

        // The null receiver only works because getInstance is static.
        tuneInstanceObject = getInstanceTuneMethod.invoke(null);
    }

    /**
     * Set the Tune SDK method to get tune user id
     *
     * @throws NoSuchMethodException
     */
    private void setGetUserIdTuneMethod() throws NoSuchMethodException {

        // getMethod finds public methods, inherited ones included; getDeclaredMethod above sees
        // only methods declared on tuneClass itself.
        getUserIdTuneMethod = tuneClass.getMethod("getUserId");
    }

    /**
     * Set the Tune SDK method to get tune device id
     *
     * @throws NoSuchMethodException
     */
    private void setTuneGetDeviceIdTuneMethod() throws NoSuchMethodException {

        getDeviceIdTuneMethod = tuneClass.getMethod("getAndroidId");

    }

    /**
     * Set the Tune SDK userId
     *
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private void setTuneUserId() throws IllegalAccessException, java.lang.reflect.InvocationTargetException {

        Object userIdObject = getUserIdTuneMethod.invoke(tuneInstanceObject);
        // A null user id leaves tuneUserId as it was, which is null after a first setUp.
        if (userIdObject != null) {

            tuneUserId = userIdObject.toString();
        }
    }

    /**
     * Set the Tune SDK deviceId
     *
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private void setTuneDeviceId() throws IllegalAccessException, java.lang.reflect.InvocationTargetException {

        tuneDeviceId = getDeviceIdTuneMethod.invoke(tuneInstanceObject).toString();
    }

    /**
     * Get Tune SDK userId
     *
     * @return tuneUserId
     */
    String getTuneUserId() {

        return tuneUserId;
    }

    /**
     * Get Tune SDK deviceId
     *
     * @return tuneDeviceId
     */
    String getTuneDeviceId() {

        return tuneDeviceId;
    }
}
