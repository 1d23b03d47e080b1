/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.persistence;

/** Names the primitive type P stored for the complex type C. */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    public Class<C> getComplexType() {
        return complexType;
    }
}
