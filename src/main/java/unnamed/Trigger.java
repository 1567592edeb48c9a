/*
 * Stores two vectors and a kind code, plus values whose fields depend on the constructor used and
 * the kind; the string constructor sets kind 6 and stores both strings.
 */
package unnamed;

import java.util.Vector;

public final class Trigger {

    int kind, valueA, valueB, valueC, valueD, amount, amount2;

    Vector list1;

    Vector list2;

    String label1, label2;

    public Trigger(Vector list1, Vector list2, int first, int second, int kind) {
        this.list1 = list1;
        this.list2 = list2;
        this.kind = kind;
        // Kind 0 keeps the pair in valueA and valueB, kind 1 in valueD and valueC, kinds 2 to 4 in
        // valueD and valueB; other kinds keep neither.
        switch (kind) {
            case 0:
                valueA = first;
                valueB = second;
                break;
            case 1:
                valueD = first;
                valueC = second;
                break;
            case 2:
                valueD = first;
                valueB = second;
                break;
            case 3:
                valueD = first;
                valueB = second;
                break;
            case 4:
                valueD = first;
                valueB = second;
                break;
            default:
                break;
        }

    }

    public Trigger(Vector list1, Vector list2, int amount, int kind) {
        this.list1 = list1;
        this.list2 = list2;
        this.kind = kind;
        // Kind 5 keeps the amount in amount and kind 7 in amount2; any other kind, 6 included,
        // stores no amount.
        switch (kind) {
            case 5:
                this.amount = amount;
                break;
            case 6:
            default:
                break;
            case 7:
                amount2 = amount;
        }

    }

    public Trigger(Vector list1, Vector list2, String first, String second, int ignoredKind) {
        this.list1 = list1;
        this.list2 = list2;
        label1 = first;
        label2 = second;
        kind = 6;
    }
}
