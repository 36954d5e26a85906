/*
 * Plain mutable bean describing one instant measurement, with a private field and a getter/setter
 * pair for each value. Nothing is validated, and unset fields keep Java defaults: 0, 0.0f and
 * false. Which fields carry meaning for a given type is left to whoever fills the bean.
 */
package com.obdevex.ringsdk.measure;

/**
 * Result of an instant measurement. type: 1 heart rate, 2 SpO2, 3 blood pressure, 6 temperature,
 * 9 stress, 10 UV. Java bean: Kotlin callers set the properties, Java-style callers read the getters.
 */
public class MeasureResult {
    private int type;
    /**
     * This is a primitive boolean, so it reads false until a setter sets it.
     */
    private boolean result;
    /**
     * This is a long, so a millisecond timestamp fits without overflow.
     */
    private long time;
    private int heartrate;
    private int bloodoxygen;
    private float bodytemp;
    private float envtemp;
    private int stress;
    private float uvi;
    private float bpSystolic;
    private float bpDiastolic;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    /**
     * It is named getResult rather than isResult, so Kotlin exposes the property as result.
     */
    public boolean getResult() { return result; }
    public void setResult(boolean result) { this.result = result; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public int getHeartrate() { return heartrate; }
    public void setHeartrate(int heartrate) { this.heartrate = heartrate; }
    public int getBloodoxygen() { return bloodoxygen; }
    public void setBloodoxygen(int bloodoxygen) { this.bloodoxygen = bloodoxygen; }
    public float getBodytemp() { return bodytemp; }
    public void setBodytemp(float bodytemp) { this.bodytemp = bodytemp; }
    public float getEnvtemp() { return envtemp; }
    public void setEnvtemp(float envtemp) { this.envtemp = envtemp; }
    public int getStress() { return stress; }
    public void setStress(int stress) { this.stress = stress; }
    public float getUvi() { return uvi; }
    public void setUvi(float uvi) { this.uvi = uvi; }
    public float getBpSystolic() { return bpSystolic; }
    public void setBpSystolic(float bpSystolic) { this.bpSystolic = bpSystolic; }
    public float getBpDiastolic() { return bpDiastolic; }
    public void setBpDiastolic(float bpDiastolic) { this.bpDiastolic = bpDiastolic; }
}
