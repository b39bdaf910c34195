// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): the types this project and the stand-in server name.
package org.bukkit.entity;

/** A kind of entity. */
public enum EntityType { PLAYER, ARMOR_STAND, ITEM, LIGHTNING_BOLT, OAK_BOAT, MINECART, HORSE, END_CRYSTAL }
