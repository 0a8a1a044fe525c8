/*
 * Converts an sRGB ARGB color into a CAM16-style appearance description (hue, chroma, lightness J,
 * and the J*, a*, b* coordinates derived from them) and back again. fromArgb linearizes the
 * channels, goes through ColorConstants.SRGB_TO_XYZ and XYZ_TO_CAM16RGB, discounts and compresses
 * the cone responses, and derives opponent signals from which every attribute follows. fromJch
 * builds an instance straight from J, chroma and hue. toArgb runs the chain backwards for the
 * ViewingConditions it is given and hands the XYZ result to CamXyzConverter.argbFromXyz, while
 * both factories always use ViewingConditions.DEFAULT.
 */
package app.color;

import android.graphics.Color;

import app.colorspace.CamXyzConverter;

public final class Cam16Color {
    /**
     * Hue angle in degrees; fromArgb wraps it into [0, 360), fromJch stores whatever it is passed.
     */
    public final float hue;

    public final float chroma;
    /**
     * J on a 0-100 scale, from which both factories derive jstar as 1.7J / (1 + 0.007J).
     */
    public final float lightness;
    public final float jstar;
    public final float astar;

    public final float bstar;

    public Cam16Color(float hue, float chroma, float lightness, float jstar, float astar, float bstar) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.jstar = jstar;
        this.astar = astar;
        this.bstar = bstar;
    }

    public static Cam16Color fromArgb(int argb) {
        ViewingConditions cam16Cyan = ViewingConditions.DEFAULT;
        float redL = ColorConstants.linearized(Color.red(argb));
        float greenL = ColorConstants.linearized(Color.green(argb));
        float blueL = ColorConstants.linearized(Color.blue(argb));
        float[][] toXyz = ColorConstants.SRGB_TO_XYZ;
        float x = toXyz[0][0] * redL + toXyz[0][1] * greenL + toXyz[0][2] * blueL;
        float y = toXyz[1][0] * redL + toXyz[1][1] * greenL + toXyz[1][2] * blueL;
        float z = redL * toXyz[2][0] + greenL * toXyz[2][1] + blueL * toXyz[2][2];
        float[][] toCam = ColorConstants.XYZ_TO_CAM16RGB;
        float rT = toCam[0][0] * x + toCam[0][1] * y + toCam[0][2] * z;
        float gT = toCam[1][0] * x + toCam[1][1] * y + toCam[1][2] * z;
        float bT = x * toCam[2][0] + y * toCam[2][1] + z * toCam[2][2];
        float[] rgbD = cam16Cyan.rgbD;
        float flRoot = cam16Cyan.flRoot;
        float surround = cam16Cyan.surround;
        float aw = cam16Cyan.aw;
        float rD = rgbD[0] * rT;
        float gD = rgbD[1] * gT;
        float bD = rgbD[2] * bT;
        float fl = cam16Cyan.fl;
        // Each discounted channel is scaled by fl/100 and raised to 0.42 on its absolute value;
        // the next lines restore the sign and map x to 400x/(x+27.13), so magnitudes stay below
        // 400 and x = 27.13 gives exactly 200.
        float rAF = (float) Math.pow(Math.abs(rD) * fl / 100.0, 0.42);
        float gAF = (float) Math.pow(Math.abs(gD) * fl / 100.0, 0.42);
        float bAF = (float) Math.pow(Math.abs(bD) * fl / 100.0, 0.42);
        float rA = Math.signum(rD) * 400.0F * rAF / (rAF + 27.13F);
        float gA = Math.signum(gD) * 400.0F * gAF / (gAF + 27.13F);
        float bA = Math.signum(bD) * 400.0F * bAF / (bAF + 27.13F);
        double bAWide = bA;
        // Opponent signals: redGreen is (11R - 12G + B)/11 and yellowBlue is (R + G - 2B)/9; u and
        // p2 are weighted sums of the same responses, p2 being the achromatic signal that sets J.
        float redGreen = (float) (gA * -12.0 + rA * 11.0 + bAWide) / 11.0F;
        float yellowBlue = (float) (rA + gA - bAWide * 2.0) / 9.0F;
        float gA20 = gA * 20.0F;
        float u = (21.0F * bA + (rA * 20.0F + gA20)) / 20.0F;
        float p2 = (rA * 40.0F + gA20 + bA) / 20.0F;
        // atan2 yields degrees in (-180, 180], so a negative angle is wrapped, e.g. -90 becomes
        // 270.
        float hue = (float) Math.atan2(yellowBlue, redGreen) * 180.0F / 3.1415927F;
        if (hue < 0.0F) {
            hue += 360.0F;
        } else if (hue >= 360.0F) {
            hue -= 360.0F;
        }
        float hueRad = 3.1415927F * hue / 180.0F;
        // J = 100 * (p2 * nbb / aw)^(z * surround); when p2 * nbb equals aw the result is exactly
        // 100.
        float j = (float) Math.pow(p2 * cam16Cyan.nbb / aw, cam16Cyan.z * surround) * 100.0F;
        Math.sqrt(j / 100.0F);
        float awPlus4 = aw + 4.0F;
        // t combines the eccentricity 0.25 * (cos(h + 2 rad) + 3.8) with 50000/13, nc, ncb and the
        // opponent magnitude sqrt(a^2 + b^2), divided by u + 0.305.
        float t = (float) (Math.cos((hue < 20.14 ? 360.0F + hue : hue) * 3.141592653589793 / 180.0 + 2.0) + 3.8)
                * 0.25F * 3846.1538F * cam16Cyan.nc * cam16Cyan.ncb
                * (float) Math.sqrt(yellowBlue * yellowBlue + redGreen * redGreen) / (u + 0.305F);
        // Chroma is alpha * sqrt(J/100), with alpha = (1.64 - 0.29^backgroundRatio)^0.73 * t^0.9.
        float alpha = (float) Math.pow(1.64 - Math.pow(0.29, cam16Cyan.backgroundRatio), 0.73) * (float) Math.pow(t, 0.9);
        float chroma = alpha * (float) Math.sqrt(j / 100.0);
        Math.sqrt(alpha * surround / awPlus4);
        // M = chroma * flRoot, and M* = ln(1 + 0.0228 M) / 0.0228, since 43.85965 is 1/0.0228; a*
        // and b* are M* times the cosine and sine of the hue.
        float mstar = (float) Math.log(flRoot * chroma * 0.0228F + 1.0F) * 43.85965F;
        double hueRadWide = hueRad;
        float astar = mstar * (float) Math.cos(hueRadWide);
        float bstar = mstar * (float) Math.sin(hueRadWide);
        // At J = 100, J* is 170 / 1.7 = 100, so both scales meet at the top.
        return new Cam16Color(hue, chroma, j, 1.7F * j / (0.007F * j + 1.0F), astar, bstar);
    }


    /**
     * Builds a color from given J, chroma and hue without a round trip through RGB, using DEFAULT
     * conditions only for flRoot; the hue is not wrapped.
     */
    public static Cam16Color fromJch(float j, float chroma, float hue) {
        ViewingConditions cam16Cyan = ViewingConditions.DEFAULT;
        float c2 = cam16Cyan.surround;
        double jRatio = j / 100.0;
        Math.sqrt(jRatio);
        float awPlus4 = cam16Cyan.aw + 4.0F;
        float m = cam16Cyan.flRoot * chroma;
        Math.sqrt(chroma / (float) Math.sqrt(jRatio) * cam16Cyan.surround / awPlus4);
        float mstar = (float) Math.log(m * 0.0228 + 1.0) * 43.85965F;
        double hueRad = 3.1415927F * hue / 180.0F;
        float astar = mstar * (float) Math.cos(hueRad);
        float bstar = mstar * (float) Math.sin(hueRad);
        return new Cam16Color(hue, chroma, j, 1.7F * j / (0.007F * j + 1.0F), astar, bstar);
    }


    public final int toArgb(ViewingConditions cam16Cyan) {
        // With zero chroma or zero lightness t stays 0, so alpha, gamma and both opponent
        // components are 0 and the result is neutral.
        float chromaC16 = 0.0F;
        if (this.chroma != 0.0 && this.lightness != 0.0) {
            chromaC16 = this.chroma / (float) Math.sqrt((double) this.lightness / 100.0);
        }

        // Inverse of the chroma formula: t = (C / sqrt(J/100) / (1.64 -
        // 0.29^backgroundRatio)^0.73)^(1/0.9).
        float alpha = (float) Math.pow((double) chromaC16 / Math.pow(1.64 - Math.pow(0.29, (double) cam16Cyan.backgroundRatio), 0.73), 1.1111111111111112);
        double hRad = this.hue * 3.1415927F / 180.0F;
        float eT = (float) (Math.cos(2.0 + hRad) + 3.8) * 0.25F;
        // Inverts the J formula: A = aw * (J/100)^(1/(surround * z)), then p2 = A / nbb.
        float ac = cam16Cyan.aw * (float) Math.pow(this.lightness / 100.0, 1.0 / cam16Cyan.surround / cam16Cyan.z);
        float p1 = eT * 3846.1538F * cam16Cyan.nc * cam16Cyan.ncb;
        float p2 = ac / cam16Cyan.nbb;
        float hSin = (float) Math.sin(hRad);
        float hCos = (float) Math.cos(hRad);
        // gamma is the opponent magnitude that solves the t equation for this hue; a and b are its
        // cosine and sine components.
        float gamma = (0.305F + p2) * 23.0F * alpha / (alpha * 108.0F * hSin + (11.0F * alpha * hCos + p1 * 23.0F));
        float a3 = hCos * gamma;
        float b3 = gamma * hSin;
        float r460 = p2 * 460.0F;
        float rT = (288.0F * b3 + (451.0F * a3 + r460)) / 1403.0F;
        float gT = ((r460 - (891.0F * a3)) - (261.0F * b3)) / 1403.0F;
        float bT = ((r460 - (220.0F * a3)) - (6300.0F * b3)) / 1403.0F;
        // Inverse compression: base = |x| * 27.13 / (400 - |x|), clamped to 0 when |x| exceeds 400
        // and the denominator turns negative, then raised to 1/0.42, scaled by 100/fl and given
        // the original sign.
        float rCBase = (float) Math.max(0.0, Math.abs(rT) * 27.13 / (400.0 - Math.abs(rT)));
        float rC = Math.signum(rT) * (100.0F / cam16Cyan.fl) * (float) Math.pow((double) rCBase, 2.380952380952381);
        float gCBase = (float) Math.max(0.0, Math.abs(gT) * 27.13 / (400.0 - Math.abs(gT)));
        float gC = Math.signum(gT) * (100.0F / cam16Cyan.fl) * (float) Math.pow((double) gCBase, 2.380952380952381);
        float bCBase = (float) Math.max(0.0, Math.abs(bT) * 27.13 / (400.0 - Math.abs(bT)));
        float bC = Math.signum(bT) * (100.0F / cam16Cyan.fl) * (float) Math.pow((double) bCBase, 2.380952380952381);
        // Dividing by rgbD undoes the adaptation discount applied in fromArgb.
        float rF = rC / cam16Cyan.rgbD[0];
        float gF = gC / cam16Cyan.rgbD[1];
        float bF = bC / cam16Cyan.rgbD[2];
        float[][] inv = ColorConstants.CAM16RGB_TO_XYZ;
        float x = inv[0][0] * rF + inv[0][1] * gF + inv[0][2] * bF;
        float y = inv[1][0] * rF + inv[1][1] * gF + inv[1][2] * bF;
        float zc = rF * inv[2][0] + gF * inv[2][1] + bF * inv[2][2];
        return CamXyzConverter.argbFromXyz(x, y, zc);
    }
}
