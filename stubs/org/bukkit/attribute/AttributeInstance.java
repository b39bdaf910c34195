// Stand-in for the Bukkit API (org.bukkit.attribute.AttributeInstance): only the members this project calls.
package org.bukkit.attribute;

/** An entity's value of one attribute. */
public interface AttributeInstance {
    double getValue();
}
