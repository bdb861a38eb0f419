/**
 * Lets an object hand over a BerEncodable form of itself.
 */
public interface BerConvertible {
    public BerEncodable toBerEncodable();
}
