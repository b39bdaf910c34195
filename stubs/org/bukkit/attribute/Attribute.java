// Stand-in for the Bukkit API (org.bukkit.attribute.Attribute): the attributes this project looks up by name.
package org.bukkit.attribute;

/** An entity attribute. */
public enum Attribute { MOVEMENT_SPEED, GRAVITY }
