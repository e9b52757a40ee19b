/*
 * Stand-in for the Cardboard SDK's CardboardDeviceParams: the viewer's optical parameters.
 */
package com.google.vrtoolkit.cardboard;

public class CardboardDeviceParams {

    public enum VerticalAlignmentType {
        BOTTOM, CENTER, TOP
    }

    /**
     * Vendor, model, alignment, both lens distances and the magnet flag are stored but have no
     * getters in this stub, unlike the Cardboard SDK class, which exposes each.
     */
    private String vendor;
    private String model;
    private float interLensDistance = 0.06f;
    private VerticalAlignmentType verticalAlignment = VerticalAlignmentType.BOTTOM;
    private float verticalDistanceToLensCenter;
    private float screenToLensDistance;
    private boolean hasMagnet;
    private final FieldOfView leftEyeMaxFov = new FieldOfView();
    private final Distortion distortion = new Distortion();

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public float getInterLensDistance() {
        return interLensDistance;
    }

    public void setInterLensDistance(float interLensDistance) {
        this.interLensDistance = interLensDistance;
    }

    public void setVerticalAlignment(VerticalAlignmentType verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public void setVerticalDistanceToLensCenter(float verticalDistanceToLensCenter) {
        this.verticalDistanceToLensCenter = verticalDistanceToLensCenter;
    }

    public void setScreenToLensDistance(float screenToLensDistance) {
        this.screenToLensDistance = screenToLensDistance;
    }

    public void setHasMagnet(boolean hasMagnet) {
        this.hasMagnet = hasMagnet;
    }

    /** The live object: changes to it change these parameters. */
    public FieldOfView getLeftEyeMaxFov() {
        return leftEyeMaxFov;
    }

    /** The live object: changes to it change these parameters. */
    public Distortion getDistortion() {
        return distortion;
    }
}
