/*
 * Running mean of the last five values, kept in a fixed ring buffer. putValue overwrites the
 * oldest slot and recomputes the mean, and getAverage returns it; the mean is 0 until the first
 * value arrives.
 */
package best.vibsensorvibration.meter;

class AverageValue {
    public void putValue(float value) {
        mValues[mCurrentIndex] = value;
        if (mCurrentIndex == mNumberOfFrames - 1) {
            mCurrentIndex = 0;
            mIsFull = true;
        } else {
            mCurrentIndex++;
        }

        updateAverageValue();
    }

    public float getAverage() {
        return mAverageValue;
    }

    private float mAverageValue = 0;

    private final int mNumberOfFrames = 5;
    private int mCurrentIndex = 0;
    private boolean mIsFull = false;

    private void updateAverageValue() {

        // mCurrentIndex already points past the last stored value
        int size;
        // Until five values have arrived, only the filled slots count: after three values the size
        // is 3, so 2, 4 and 9 give 5. Once the buffer is full, all five slots count wherever the
        // next write goes.
        if (mIsFull) {
            size = mNumberOfFrames;
        } else {
            size = mCurrentIndex;
        }


        if (size == 1) {
            mAverageValue = mValues[0];
            return;
        }

        float sum = 0;
        for (int i = 0; i < size; i++) {
            sum += mValues[i];
        }

        mAverageValue = sum / size;
    }

    AverageValue() {
        super();
    }

    private final float[] mValues = new float[mNumberOfFrames];

}
