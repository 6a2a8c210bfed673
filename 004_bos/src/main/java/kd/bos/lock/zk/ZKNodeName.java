package kd.bos.lock.zk;

/**
 * The name of a sequential lock node, such as /locks/x-42-0000000007: ordered by the sequence
 * ZooKeeper appended after the last '-', then by the part before it.
 */
class ZKNodeName implements Comparable<ZKNodeName> {

    private final String name;
    private final String prefix;
    private final int sequence;

    ZKNodeName(String name) {
        this.name = name;
        int i = name.lastIndexOf('-');
        int seq = -1;
        if (i >= 0) {
            try {
                seq = Integer.parseInt(name.substring(i + 1));
            } catch (NumberFormatException e) {
                seq = -1;
            }
        }
        this.prefix = i >= 0 ? name.substring(0, i) : name;
        this.sequence = seq;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(ZKNodeName that) {
        int c = Integer.compare(this.sequence, that.sequence);
        return c != 0 ? c : this.prefix.compareTo(that.prefix);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZKNodeName && name.equals(((ZKNodeName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
