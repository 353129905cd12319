package com.VelmeTec.math.fast;

import java.util.Random;

/** this class represents a suboptimal math engine, using approximations
 * and lookup values for trigonometric functions.
 */

public final class FastMath implements MathOps
{

    /// ---------------------------------------------------------------------------------- ///
    /// ---------------------------------------------------------------- LOOKUP TABLES --- ///
    /// ---------------------------------------------------------------------------------- ///

    ///Lookup tables for the sin, sqrt and atan functions
    protected static int[]          sinTable;
    /**
     * All three tables stay null until reseed() binds them and become null again after release();
     * every lookup method needs reseed() first.
     */
    protected static int[]          sqrtTable;
    protected static int[]          atanTable;

    ///Random number generator
    protected static Random         random;

    /// ---------------------------------------------------------------------------------- ///
    /// ------------------------------------------------------------------- OPERATIONS --- ///
    /// ---------------------------------------------------------------------------------- ///

    ///@static - Produce the next random quantity
    public static int nextRandom()
    {
        // random is created only by reseed(); before that, or after release(), this throws
        // NullPointerException.
        return random.nextInt();
    }

    ///@static - Retrieve the absolute value /// @ins.const
    public static int absValue(int val)
    {
        return val<0?-val:val;
    }

    ///@static - Retrieve the minimum value of two such values /// @ins.const
    public static int minValue(int x, int y)
    {
        return x<y?x:y;
    }

    ///@static - Produce the SQRT distance between two points /// @ins.const
    public static int distanceSqrt(int x1, int y1, int x2, int y2)
    {
        // 1. Preprocessing.
        long dx = x1-x2;
        long dy = y1-y2;

        // 2. Calculate integer square root. And return the convenient result.
        int n1 = (int)(dx*dx + dy*dy);
        // A sum past Integer.MAX_VALUE wraps negative in the cast; this folds it back, except
        // Integer.MIN_VALUE, which stays negative and ends in the return -1 below.
        n1     = n1<0?-n1:n1;

        // Each range shifts n1 so the table index falls in 64..255, then shifts the looked-up
        // value back; e.g. n1 = 20000 reads index 20000>>8 = 78.
        if(n1<=65535)           //<256*256
        {
            if(n1>=256)         //>16*16
            {
                int root;

                if(n1>=4096)    //>64*64
                {
                    if(n1>=16384)    //>128*128
                        root = sqrtTable[n1>>8] + 1;
                    else
                        root = (sqrtTable[n1>>6]>>1) + 1;
                }
                else if(n1>=1024)   //>32*32
                {
                    root = (sqrtTable[n1>>4]>>2) + 1;
                }
                else
                {
                    root = (sqrtTable[n1>>2]>>3) + 1;
                }

                //correct an overestimate
                if(root*root > n1)
                    root--;
                return root;
            }
            else if(n1>=0)
                return sqrtTable[n1]>>4;
            //the squared distance overflowed
            else
                return -1;
        }
        else
        {

            // Above 2^24 the table estimate is refined by two Newton steps, x = (n/x + x + 1)/2;
            // below it, one step.
            if(n1>=16777216)    //>4096*4096
            {
                int n2;     //initialValue
                int q;

                // n1>>24 for n1 >= 2^30 gives 64..127 because an int stays below 2^31; the other
                // shifts give 64..255.
                if(n1>=268435456)       // 2^28
                {
                    if(n1>=1073741824)  // 2^30
                        n2 = sqrtTable[n1>>24]<<8;
                    else
                        n2 = sqrtTable[n1>>22]<<7;
                }
                else
                {
                    if(n1>=67108864)   // 2^26
                        n2 = sqrtTable[n1>>20]<<6;
                    else
                        n2 = sqrtTable[n1>>18]<<5;
                }

                //two refinement steps for bigger values
                q  = (n1/n2 + n2 + 1)>>1;
                n2 = (n1/q + q + 1)>>1;

                //correct an overestimate
                if(n2*n2 > n1)
                    n2--;
                return n2;

            }
            else
            {
                int n2;     //initialValue

                if(n1>=1048576)         // 2^20
                {
                    if(n1>=4194304)     // 2^22
                        n2 = sqrtTable[n1>>16]<<4;
                    else
                        n2 = sqrtTable[n1>>14]<<3;
                }
                else
                {
                    if(n1>=262144)      // 2^18
                        n2 = sqrtTable[n1>>12]<<2;
                    else
                        n2 = sqrtTable[n1>>10]<<1;
                }

                //one refinement step
                n2 = (n1/n2 + n2 + 1)>>1;

                //correct an overestimate
                if(n2*n2 > n1)
                    n2--;
                return n2;
            }

        }
    }
    
    ///@static - Retrieve the sin table drawback /// @ins.const
    public static int sinScaled(long val, int angle)
    {
    	if(angle<0)
    		angle=-angle;

        // val is long, so the product is formed in 64 bits before the shift. angle&255 wraps to
        // one 256-unit turn, e.g. 300 becomes 44.
        return (int)((sinTable[angle&255] * val)>>16);
    }

    ///@static - Retrieve the maximum value from two such values /// @ins.const
    public static int maxValue(int x, int y)
    {
        return x>y?x:y;
    }

    ///@static - Produce the squared distance between two points /// @ins.const
    public static int squaredDistance(int x1, int y1, int x2, int y2)
    {
        long dx = x1-x2;
        long dy = y1-y2;
        return (int)(dx*dx + dy*dy);
    }

    ///@static - Retrieve the cosine tabled drawback /// @ins.const
    public static int cosScaled(long val, int angle)
    {
    // A quarter turn is 64 units, so cos(a) is read as sin(64 - a); angle 0 reads index 64.
    angle =(64-angle);

    // -angle&255 binds as (-angle)&255: angle 100 gives 64 - 100 = -36 and reads index 36.
    return (int)( (((long)(sinTable[angle<0?-angle&255:(angle&255)]) * val)>>16) );
    }


    /// ---------------------------------------------------------------------------------- ///
    /// --------------------------------------------------------------- STATE / ANGLES --- ///
    /// ---------------------------------------------------------------------------------- ///

    ///@static - Recreate the random generator with a new seed and bind the lookup tables
    public static void reseed()
    {
        //free random number generator
        random = null;

        //Allocate new random number generator and reseed it
        random = new Random();
        random.setSeed(random.nextInt());

        // Tables are bound here, not at class load, so reseed() must run before any sin, cos, sqrt
        // or angle call.
        sinTable   = SIN_TABLE;
        atanTable  = ATAN_TABLE;
        sqrtTable  = SQRT_TABLE;
    }

    ///@static - Set the random generators seed
    public static void setSeed(int val)
    {
        random.setSeed(val);
    }

    ///@static - Attain an angle from two positions
    /*
        The angle uses the same units as the sin / cos functions, so 256 units are a complete turn.
        The angle obtained is encoded as follows :

        Quadrant I   -> [0º-90º)     ->   [0-64)
        Quadrant II  -> [90º-180º)   ->   [64-128)
        Quadrant III -> [180º-270º)  ->   [128-192)
        Quadrant IV  -> [270º-360º)  ->   [192-256)
    */
    public static int angleDegrees(int x, int y)
    {
        // Accumulates degrees scaled by 256 (90*256 is a quarter turn); the final /360 converts to
        // 256 units per turn, e.g. 23040/360 = 64. The origin (0, 0) matches no branch and returns
        // 0.
        int angle = 0;

        if(x>0 && y>=0)
        {
                if(x>=y)
                {
                    // With y <= x the 16.16 ratio is 0..65536, so >>10 gives an atanTable index of
                    // 0..64. x > 0 here, so the divisor is never zero.
                    x = fixedDivide(y, x);
                    x>>= 10;
                    angle += atanTable[x];
                }
                else
                {
                    x = fixedDivide(x, y);
                    x>>= 10;
                    // Steeper slopes use the complement, atan(x/y) = 90° - atan(y/x), in the same
                    // degree*256 units.
                    angle += 90*256-atanTable[x];
                }
        }
        else if(x<=0 && y>0)
        {
                if(y>=-x)
                {
                        x = fixedDivide(-x, y);
                        x>>= 10;
                        angle += 90*256;
                        angle += atanTable[x];
                }
                else
                {
                        x = fixedDivide(y, -x);
                        x>>= 10;
                        angle += 90*256;
                        angle += 90*256-atanTable[x];
                }
        }
        else if(x<0 && y<=0)
        {

                x = -x;
                y = -y;
                angle += 180*256;

                if(x>=y)
                {
                        x = fixedDivide(y, x);
                        x>>= 10;
                        angle += atanTable[x];
                }
                else
                {
                        x = fixedDivide(x, y);
                        x>>= 10;
                        angle += 90*256-atanTable[x];
                }
        }
        else if(x>0 || y<0)
        {
                angle += 270*256;

                int _x = x;
                // Reached for y < 0 with x >= 0. Mapping (x, y) to (-y, x) turns the point into
                // quadrant I; e.g. (0, -5) gives 270*256/360 = 192.
                x = -y;
                y = _x;


                if(x>=y)
                {
                    x = fixedDivide(y, x);
                    x>>= 10;
                    angle += atanTable[x];
                }
                else
                {
                        x = fixedDivide(x, y);
                        x>>= 10;
                        angle += 90*256-atanTable[x];
                }
        }

        //Scale down to 256 units per turn
        angle /= 360;
        return angle;
    }

    ///@static - Release memory in the fast math state
    public static void release()
    {
        //Free all handles
        random      = null;
        sinTable    = null;
        atanTable   = null;
        sqrtTable   = null;
    }

    /**
     * Returns |xVal|/|yVal| in 16.16 fixed point with the combined sign, e.g. (1, 2) gives 32768;
     * a zero divisor gives ±Integer.MAX_VALUE. angleDegrees always passes |xVal| <= |yVal|, which
     * keeps results within 0..65536.
     */
    private static int fixedDivide(int xVal, int yVal)
    {
        // 0. Preprocessing positive/negative
        int sign = 1;

        if (xVal < 0)
        {
            xVal = -xVal;
            sign = -sign;
        }

        if (yVal < 0)
        {
            yVal = -yVal;
            sign = -sign;
        }

        // 1. Preprocessing 0, then 16.16 fixed-point division
       if(yVal==0)
           xVal = Integer.MAX_VALUE;
       else
           xVal = (int)((((long)xVal) << 16)/yVal);

        // 2. consider sign
        return sign<0? -xVal:xVal;
    }


}
