package cz.yq.ant;

/**
 * Holds one saved system setting (ringer mode, interruption filter, notification policy) so that it
 * can be restored later; a policy uses all three values.
 */
public class Container {
    int val1;
    int val2;
    int val3;

    Container(int val1) {
        this.val1 = val1;
    }

    Container(int val1, int val2, int val3) {
        this.val1 = val1;
        this.val2 = val2;
        this.val3 = val3;
    }
}
