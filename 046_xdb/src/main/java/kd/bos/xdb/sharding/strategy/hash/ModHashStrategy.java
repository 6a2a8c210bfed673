package kd.bos.xdb.sharding.strategy.hash;

/**
 * Hash modulo sharding (the rule of HashModStrategy, under the name the sharding config uses).
 */
public class ModHashStrategy extends HashModStrategy {

    public ModHashStrategy(int mod) {
        super(mod);
    }

    public ModHashStrategy(int mod, String dateFormatPattern) {
        super(mod, dateFormatPattern);
    }
}
