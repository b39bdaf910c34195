// Stand-in for the Bukkit API (org.bukkit.event.inventory.DragType).
package org.bukkit.event.inventory;

/** SINGLE: one item per slot (right drag); EVEN: the stack split evenly (left drag). */
public enum DragType { SINGLE, EVEN }
