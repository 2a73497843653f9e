/**
 * Classifies Items by numeric type range and checks whether slots hold a valid pair. isFrontRow
 * covers 4097–4101 and isEnemy 32769–53254; canPair needs one of each, in either order, then
 * 4097–4098 with 32769–32774 or 4099–4102 with 36865–53254. Example: types 4099 and 40000 pair,
 * but 4097 and 40000 do not, so checkFormation returns 2. Counting scans every slot while pairing
 * reads only slots 0 and 1, so two qualifying items in slots 2 and 3 give 2. isAlive treats a
 * count of 1 or more as alive.
 */
final class TeamRules {
    /**
     * Needs exactly two items in either type range anywhere in slots, then checks only slots 0 and
     * 1. Returns 3 for a wrong count, 2 if either slot is empty or they cannot pair, 1 if an
     * enemy-range item has count 0 or less, and 4 otherwise.
     */
    public static final byte checkFormation(Item[] slots) {
        int count = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && (isFrontRow(slots[i]) || isEnemy(slots[i]))) {
                count++;
            }
        }
        if (count != 2) {
            return 3;
        }
        Item front = slots[0];
        Item back = slots[1];
        if (front == null || back == null || !canPair(front, back)) {
            return 2;
        }
        if (isEnemy(front) && !isAlive(front) || isEnemy(back) && !isAlive(back)) {
            return 1;
        }
        return 4;
    }

    public static final boolean isAlive(Item item) {
        return item.getCount() >= 1;
    }

    public static final boolean canPair(Item front, Item back) {
        if ((!isFrontRow(front) || !isEnemy(back)) && (!isFrontRow(back) || !isEnemy(front))) {
            return false;
        }
        if (isFrontRow(front) && isEnemy(back)) {
            if (isMeleeFront(front) && isHealer(back)) {
                return true;
            }
            if (isRangedFront(front) && isSupport(back)) {
                return true;
            }
        } else if (isFrontRow(back) && isEnemy(front)) {
            if (isMeleeFront(back) && isHealer(front)) {
                return true;
            }
            if (isRangedFront(back) && isSupport(front)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isEnemy(Item item) {
        return item.type >= 32769 && item.type <= 53254;
    }

    public static final boolean isFrontRow(Item item) {
        return item.type >= 4097 && item.type <= 4101;
    }

    public static final boolean isMeleeFront(Item item) {
        return item.type >= 4097 && item.type <= 4098;
    }

    public static final boolean isRangedFront(Item item) {
        return item.type >= 4099 && item.type <= 4102;
    }

    public static final boolean isHealer(Item item) {
        return item.type >= 32769 && item.type <= 32774;
    }

    public static final boolean isSupport(Item item) {
        return item.type >= 36865 && item.type <= 53254;
    }
}
