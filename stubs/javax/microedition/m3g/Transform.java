// JSR-184 (javax.microedition.m3g) stand-in: a plain replacement for the renderer;
// it keeps the scene graph and transforms, and draws nothing.
package javax.microedition.m3g;

/** A 4x4 matrix, rows first, acting on column vectors: v' = M v. */
public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public Transform(Transform transform) {
        set(transform);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void invert() {
        double[] a = new double[16];
        double[] b = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            b[i] = (i % 5 == 0) ? 1.0 : 0.0;
        }
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + c]) > Math.abs(a[p * 4 + c])) {
                    p = r;
                }
            }
            double pv = a[p * 4 + c];
            if (Math.abs(pv) < 1e-30) {
                throw new ArithmeticException("matrix is not invertible");
            }
            for (int k = 0; k < 4; k++) {
                double t = a[c * 4 + k]; a[c * 4 + k] = a[p * 4 + k]; a[p * 4 + k] = t;
                t = b[c * 4 + k]; b[c * 4 + k] = b[p * 4 + k]; b[p * 4 + k] = t;
            }
            for (int k = 0; k < 4; k++) {
                a[c * 4 + k] /= pv;
                b[c * 4 + k] /= pv;
            }
            for (int r = 0; r < 4; r++) {
                double f = a[r * 4 + c];
                if (r != c && f != 0.0) {
                    for (int k = 0; k < 4; k++) {
                        a[r * 4 + k] -= f * a[c * 4 + k];
                        b[r * 4 + k] -= f * b[c * 4 + k];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) b[i];
        }
    }

    /** this = this * transform */
    public void postMultiply(Transform transform) {
        float[] a = m;
        float[] b = transform.m;
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                r[i * 4 + j] = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j] + a[i * 4 + 2] * b[8 + j] + a[i * 4 + 3] * b[12 + j];
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void postScale(float sx, float sy, float sz) {
        for (int i = 0; i < 4; i++) {
            m[i * 4] *= sx;
            m[i * 4 + 1] *= sy;
            m[i * 4 + 2] *= sz;
        }
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int i = 0; i < 4; i++) {
            m[i * 4 + 3] += m[i * 4] * tx + m[i * 4 + 1] * ty + m[i * 4 + 2] * tz;
        }
    }

    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        float n = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (n == 0.0F) {
            throw new IllegalArgumentException();
        }
        float x = qx / n, y = qy / n, z = qz / n, w = qw / n;
        Transform r = new Transform();
        float[] q = r.m;
        q[0] = 1 - 2 * (y * y + z * z);
        q[1] = 2 * (x * y - z * w);
        q[2] = 2 * (x * z + y * w);
        q[4] = 2 * (x * y + z * w);
        q[5] = 1 - 2 * (x * x + z * z);
        q[6] = 2 * (y * z - x * w);
        q[8] = 2 * (x * z - y * w);
        q[9] = 2 * (y * z + x * w);
        q[10] = 1 - 2 * (x * x + y * y);
        postMultiply(r);
    }

    /** The unit quaternion {x, y, z, w} of a rotation by angle degrees about the axis. */
    static float[] quat(float angle, float ax, float ay, float az) {
        if (angle == 0.0F) {
            return new float[] {0.0F, 0.0F, 0.0F, 1.0F};
        }
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        double half = Math.toRadians(angle) / 2.0;
        double s = Math.sin(half) / len;
        return new float[] {(float) (ax * s), (float) (ay * s), (float) (az * s), (float) Math.cos(half)};
    }
}
