// JSR-184 (javax.microedition.m3g) stand-in: a plain replacement for the renderer;
// it keeps the scene graph and transforms, and draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float tx, ty, tz;
    float qx, qy, qz, qw = 1.0F; // orientation as a unit quaternion
    float sx = 1.0F, sy = 1.0F, sz = 1.0F;

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public void translate(float tx, float ty, float tz) {
        this.tx += tx;
        this.ty += ty;
        this.tz += tz;
    }

    public void getTranslation(float[] xyz) {
        if (xyz.length < 3) {
            throw new IllegalArgumentException();
        }
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        float[] q = Transform.quat(angle, ax, ay, az);
        qx = q[0];
        qy = q[1];
        qz = q[2];
        qw = q[3];
    }

    /** R' = R(angle, axis) * R */
    public void preRotate(float angle, float ax, float ay, float az) {
        float[] q = Transform.quat(angle, ax, ay, az);
        setQuat(q[0], q[1], q[2], q[3], qx, qy, qz, qw);
    }

    private void setQuat(float ax, float ay, float az, float aw, float bx, float by, float bz, float bw) {
        float x = aw * bx + ax * bw + ay * bz - az * by;
        float y = aw * by - ax * bz + ay * bw + az * bx;
        float z = aw * bz + ax * by - ay * bx + az * bw;
        float w = aw * bw - ax * bx - ay * by - az * bz;
        float n = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        qx = x / n;
        qy = y / n;
        qz = z / n;
        qw = w / n;
    }

    /** angleAxis = {angle in degrees (0..360), ax, ay, az}; the axis is zero for no rotation. */
    public void getOrientation(float[] angleAxis) {
        if (angleAxis.length < 4) {
            throw new IllegalArgumentException();
        }
        double s = Math.sqrt(qx * qx + qy * qy + qz * qz);
        if (s == 0.0) {
            angleAxis[0] = angleAxis[1] = angleAxis[2] = angleAxis[3] = 0.0F;
            return;
        }
        angleAxis[0] = (float) Math.toDegrees(2.0 * Math.atan2(s, qw));
        angleAxis[1] = (float) (qx / s);
        angleAxis[2] = (float) (qy / s);
        angleAxis[3] = (float) (qz / s);
    }

    public void setScale(float sx, float sy, float sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    /** T * R * S */
    public void getCompositeTransform(Transform transform) {
        // The composite is T * R * S. JSR-184 also multiplies in, on the right, the generic matrix
        // set by setTransform, which this stub does not keep. The result therefore matches the
        // library only while that matrix would be the identity.
        transform.setIdentity();
        transform.postTranslate(tx, ty, tz);
        transform.postRotateQuat(qx, qy, qz, qw);
        transform.postScale(sx, sy, sz);
    }

    void copyInto(Object3D o) {
        super.copyInto(o);
        Transformable t = (Transformable) o;
        t.setTranslation(tx, ty, tz);
        t.qx = qx;
        t.qy = qy;
        t.qz = qz;
        t.qw = qw;
        t.setScale(sx, sy, sz);
    }
}
