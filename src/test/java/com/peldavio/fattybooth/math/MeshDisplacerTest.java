/*
 * Checks MeshDisplacer, which displaces a grid over a picture to swell the jaw and chin of a face
 * placed by four marker points. verts() calls, in this order, setMeshSize with 5 px cells,
 * appendMapMatrix with the matrix that maps the face template onto the markers, setImageSize and
 * computeVerts. moved() turns the resulting vertex array into each grid point's offset. The tests
 * check where the grid moves and that the matrices and the warp follow the markers when the face
 * is shifted.
 */
package com.peldavio.fattybooth.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeshDisplacerTest {
    // a face on a 300 x 400 picture: eyes 50 px apart, so 1.25 px a template unit
    static final float[] FACE = { 125, 150, 175, 150, 150, 200, 150, 225 };
    /**
     * A 300 x 400 picture in 5 px cells gives a mesh of 60 x 80 cells, with 61 x 81 vertices.
     */
    static final int W = 300, H = 400, CELL = 5;

    float[] verts(float[] face) {
        MeshDisplacer displacer = new MeshDisplacer(W, H);
        displacer.setMeshSize(W / CELL, H / CELL);
        displacer.appendMapMatrix(displacer.getCorrectiveMatrix(face));
        displacer.setImageSize(W, H);
        float[] verts = displacer.computeVerts();
        // Two floats per vertex: 61 * 81 * 2 = 9882.
        assertEquals((W / CELL + 1) * (H / CELL + 1) * 2, verts.length);
        return verts;
    }

    /** How far the grid point at (x, y), a multiple of CELL, is moved. */
    static float[] moved(float[] verts, int x, int y) {
        // Row-major index of a vertex at two floats each; for (150, 225), row 45 and column 30
        // give (45 * 61 + 30) * 2 = 5550.
        int idx = ((y / CELL) * (W / CELL + 1) + x / CELL) * 2;
        return new float[] { verts[idx] - x, verts[idx + 1] - y };
    }

    @Test
    public void gridStaysAwayFromTheFaceAndSwellsAtJawAndChin() {
        float[] verts = verts(FACE);
        // Corners, a point near an edge and a point above the head stay in place.
        for (int[] far : new int[][] { { 0, 0 }, { 295, 5 }, { 10, 395 }, { 150, 20 } }) {
            float[] d = moved(verts, far[0], far[1]);
            assertEquals(0, d[0], 1e-3);
            assertEquals(0, d[1], 1e-3);
        }
        float[] eye = moved(verts, 125, 150);
        // The eye marker itself moves less than half a pixel.
        assertEquals(0, Math.hypot(eye[0], eye[1]), 0.5);

        float[] chin = moved(verts, 150, 225);
        assertTrue("chin pushed down: " + chin[1], chin[1] > 8);
        // Jaw points 45 px either side of the centre line at x 150 must move outward by the same
        // amount.
        float[] leftJaw = moved(verts, 105, 210);
        float[] rightJaw = moved(verts, 195, 210);
        assertTrue("left jaw outward: " + leftJaw[0], leftJaw[0] < -5);
        assertTrue("right jaw outward: " + rightJaw[0], rightJaw[0] > 5);
        assertEquals(-leftJaw[0], rightJaw[0], 0.5);
    }

    @Test
    public void matricesFollowTheMarkers() {
        // The whole face is moved 30 px right and 20 px down.
        float[] shifted = FACE.clone();
        for (int i = 0; i < shifted.length; i += 2) {
            shifted[i] += 30;
            shifted[i + 1] += 20;
        }
        MeshDisplacer a = new MeshDisplacer(W, H);
        MeshDisplacer b = new MeshDisplacer(W, H);
        Matrix ma = a.getCorrectiveMatrix(FACE);
        Matrix mb = b.getCorrectiveMatrix(shifted);
        // Each matrix pair maps (10, 5) to points exactly (30, 20) apart, so all three follow the
        // markers by that translation alone.
        for (Matrix[] pair : new Matrix[][] { { ma, mb }, { a.mChinShadowMat, b.mChinShadowMat },
                { a.mDoubleChinMat, b.mDoubleChinMat } }) {
            float[] pa = { 10, 5 }, pb = { 10, 5 };
            pair[0].mapPoints(pa);
            pair[1].mapPoints(pb);
            assertEquals(pa[0] + 30, pb[0], 1e-3);
            assertEquals(pa[1] + 20, pb[1], 1e-3);
        }
        // the template's eyes and chin land on the markers
        float[] template = { 40, 45, 80, 45, 60, 105 };
        ma.mapPoints(template);
        assertEquals(FACE[2], template[2], 1e-3);
        assertEquals(FACE[7], template[5], 1e-3);
        // the double chin sits below the chin as the warp moved it
        float[] top = { 0, 0 };
        a.mDoubleChinMat.mapPoints(top);
        assertTrue(top[1] > FACE[7]);

        // the warp moves with the face
        float[] chinA = moved(verts(FACE), 150, 225);
        // The shifted chin is sampled at (180, 245), which is (150, 225) plus the shift, and must
        // be pushed down by the same amount.
        float[] chinB = moved(verts(shifted), 180, 245);
        assertEquals(chinA[1], chinB[1], 0.01);
    }
}
