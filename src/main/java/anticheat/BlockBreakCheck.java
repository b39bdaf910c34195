package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Block-place listener running the scaffold heuristics.
 */
public final class BlockBreakCheck implements Listener {

    private final Main plugin;

    public BlockBreakCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (GameModes.isCreativeOrSpectator(player) || !plugin.isAnticheatEnabled()) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        Location blockLoc = event.getBlockPlaced().getLocation();
        data.updateBlockPlace(blockLoc);
        Location feet = player.getLocation();
        Block against = event.getBlockAgainst();
        boolean belowFeet = blockLoc.getBlockY() < feet.getBlockY();
        boolean ownColumn = blockLoc.getBlockX() == feet.getBlockX() && blockLoc.getBlockZ() == feet.getBlockZ();
        // Clicked face: the top of the block under the placed one, or a side at its height
        boolean topFace = against != null && against.getY() == blockLoc.getBlockY() - 1;
        boolean sideFace = against != null && against.getY() == blockLoc.getBlockY();
        // Built at or above the feet; outward from the block stood on; straight up a tower
        boolean legitPlace = !belowFeet;
        boolean legitBridge = belowFeet && !ownColumn && sideFace;
        boolean legitPillar = belowFeet && ownColumn && topFace;
        checkScaffold(player, data, event, blockLoc, legitPlace, legitBridge, legitPillar);
    }

    private void checkScaffold(Player player, PlayerData data, BlockPlaceEvent event, Location blockLoc,
                               boolean legitPlace, boolean legitBridge, boolean legitPillar) {
        boolean legitGeometry = legitPlace || legitBridge || legitPillar;

        // Legit placement geometry cools down the main buffers
        if (legitGeometry) {
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.25);
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.25);
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.25);
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.2);
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.2);
        }

        Location loc = player.getLocation();
        float playerPitch = loc.getPitch();
        float playerYaw = loc.getYaw();
        double hSpeed = data.getLastHorizontalDistance();
        int airTicks = data.getAirTicks();
        int scaffoldStreak = data.getScaffoldConsecutive();
        int ping = Math.max(0, data.getPing());
        boolean onGround = player.isOnGround() || data.isServerOnGround() || data.getGroundTicks() > 0;
        double blockSurfaceX = blockLoc.getBlockX() + 0.5;
        double dx = blockSurfaceX - loc.getX();
        double blockSurfaceZ = blockLoc.getBlockZ() + 0.5;
        double dz = blockSurfaceZ - loc.getZ();
        double verticalOffset = blockLoc.getY() - Math.floor(loc.getY());
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        // Placement geometry relative to the player's feet
        boolean underFeet = horizontalDistance < 1.35
                && verticalOffset >= -1.65
                && verticalOffset <= 0.35;
        boolean forwardPlace = horizontalDistance >= 0.55 && horizontalDistance <= 3.6;

        // Cosine between last horizontal motion and the direction to the placed block
        double mx = 0;
        if (data.getLastMotion() != null) {
            mx = data.getLastMotion().getX();
        }
        double mz = 0;
        if (data.getLastMotion() != null) {
            mz = data.getLastMotion().getZ();
        }
        double mLen = Math.sqrt(mx * mx + mz * mz);
        double dot = 0;
        if (mLen > 0.02 && horizontalDistance > 0.05) {
            double dotX = mx * dx;
            double dotZ = mz * dz;
            dot = (dotX + dotZ) / (mLen * horizontalDistance);
        }

        // Pitch delta between the two newest samples and variance over up to six samples
        List<Float> pitchHistory = data.getPitchHistory();
        float pitchDelta = 0.0f;
        float pitchVar = 0.0f;
        float olderPitchVar = Float.MAX_VALUE;
        if (pitchHistory != null) {
            int n = pitchHistory.size();
            if (n >= 2) {
                float first = pitchHistory.get(0);
                float second = pitchHistory.get(1);
                pitchDelta = Math.abs(first - second);

                float sum = 0f;
                int sampleCount = Math.min(6, n);
                for (int i = 0; i < sampleCount; i++) {
                    sum += pitchHistory.get(i);
                }
                float avgPitch = sum / sampleCount;

                for (int i = 0; i < sampleCount; i++) {
                    float pitchDev = pitchHistory.get(i) - avgPitch;
                    pitchVar += pitchDev * pitchDev;
                }
                pitchVar = pitchVar / sampleCount;

                // Variance of the samples before the newest one
                if (sampleCount >= 3) {
                    float olderAvg = (sum - first) / (sampleCount - 1);
                    olderPitchVar = 0.0f;
                    for (int i = 1; i < sampleCount; i++) {
                        float olderDev = pitchHistory.get(i) - olderAvg;
                        olderPitchVar += olderDev * olderDev;
                    }
                    olderPitchVar = olderPitchVar / (sampleCount - 1);
                }
            }
        }
        // Steep pitch that barely changes across the samples
        boolean consistentVertical = pitchVar < 0.35f && playerPitch > 72.0f;

        // Steady downward look at a block under the feet while grounded or just airborne
        boolean lookingAtFloorPlace = underFeet && playerPitch > 72.0f
                && pitchDelta < 12.0f
                && (onGround || airTicks <= 2);

        // ---- A) Large pitch snap while bridging under the feet ---------------------------
        if (!legitPillar && underFeet && hSpeed > 0.2) {
            if (scaffoldStreak >= 6 && playerPitch > 70.0f && !lookingAtFloorPlace) {
                if (pitchDelta > 28.0f && playerPitch > 78.0f) {
                    data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.85);
                    if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) >= 9.0) {
                        plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8),
                                String.format(new String(decode(""), StandardCharsets.UTF_8),
                                        playerPitch + pitchDelta, playerPitch), event);
                        data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 3.0);
                    }
                } else {
                    data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.40);
                }
            } else {
                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.35);
            }
        } else {
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.35);
        }

        // ---- B) Long fast streak with steep, non-floor-facing pitch ----------------------
        if (!legitPillar) {
            if (underFeet && hSpeed > 0.22) {
                if (scaffoldStreak >= 8) {
                    if (playerPitch > 72.0f) {
                        if (playerPitch < 88.0f) {
                            if (!lookingAtFloorPlace && (airTicks > 0 || consistentVertical)) {
                                data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.90);
                                if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) >= 9.0) {
                                    plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8),
                                            String.format(new String(decode(""),
                                                    StandardCharsets.UTF_8), scaffoldStreak, playerPitch, hSpeed), event);
                                    data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 2.5);
                                }
                            } else {
                                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.5);
                            }
                        } else {
                            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.5);
                        }
                    } else {
                        data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.5);
                    }
                } else {
                    data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.5);
                }
            } else {
                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.5);
            }
        } else {
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.5);
        }

        // ---- C) Airborne scaffolding at speed --------------------------------------------
        if (!legitPillar) {
            if (airTicks >= 2 && airTicks <= 12 && underFeet) {
                if (hSpeed > 0.18 && scaffoldStreak >= 4 && playerPitch > 62.0f) {
                    data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 1.15);
                    if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) >= 7.5) {
                        plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8),
                                String.format(new String(decode(""), StandardCharsets.UTF_8),
                                        airTicks, hSpeed, scaffoldStreak), event);
                        data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 2.5);
                    }
                } else {
                    data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.35);
                }
            } else {
                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.35);
            }
        } else {
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.35);
        }

        // ---- D) Far forward placement along the movement direction -----------------------
        if (!legitPillar) {
            if (forwardPlace) {
                if (dot > 0.75 && horizontalDistance > 2.85 && hSpeed > 0.24 && playerPitch > 65.0f && scaffoldStreak >= 6) {
                    if (!lookingAtFloorPlace && verticalOffset < 0) {
                        data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.90);
                        if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) >= 10.0) {
                            plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8),
                                    String.format(new String(decode(""),
                                            StandardCharsets.UTF_8), horizontalDistance, dot), event);
                            data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 3.0);
                        }
                    } else {
                        data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.45);
                    }
                } else {
                    data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.45);
                }
            } else {
                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.45);
            }
        } else {
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.45);
        }

        // ---- E) Airborne bridging with diagonal yaw and fixed mid-steep pitch ------------
        if (!legitPillar) {
            if (underFeet) {
                if (hSpeed > 0.14) {
                    if (scaffoldStreak >= 6 && playerPitch >= 75.0f && playerPitch <= 82.5f) {
                        if (!lookingAtFloorPlace && !onGround) {
                            float rawYawMod = playerYaw % 45.0f;
                            float yawMod = Math.abs(rawYawMod);
                            if (yawMod > 22.5f) {
                                yawMod = 45.0f - yawMod;
                            }
                            boolean absorbsDiagonalYaw = yawMod >= 8.0f && yawMod <= 18.0f;
                            if (!absorbsDiagonalYaw) {
                                float cardinalFacingMod = Math.abs(playerYaw % 90.0f);
                                absorbsDiagonalYaw = Math.abs(cardinalFacingMod - 45.0f) < 10.0f;
                            }
                            if (absorbsDiagonalYaw) {
                                data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 1.1);
                                if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) >= 8.0) {
                                    plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8),
                                            String.format(new String(decode(""),
                                                    StandardCharsets.UTF_8), playerPitch, playerYaw), event);
                                    data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 2.5);
                                }
                            } else {
                                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.25);
                            }
                        } else {
                            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.3);
                        }
                    } else {
                        data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.3);
                    }
                } else {
                    data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.3);
                }
            } else {
                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.3);
            }
        } else {
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.3);
        }

        // ---- F) Sprint scaffolding with locked pitch and a sudden pitch jump -------------
        if (!legitPillar) {
            if (underFeet) {
                if (player.isSprinting()) {
                    if (hSpeed > 0.30) {
                        if (playerPitch > 78.0f) {
                            if (scaffoldStreak >= 8 && !lookingAtFloorPlace) {
                                if (airTicks >= 2 && olderPitchVar < 0.35f && pitchDelta > 18.0f) {
                                    data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.75);
                                    if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) >= 12.0) {
                                        plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8),
                                                String.format(new String(decode(""),
                                                        StandardCharsets.UTF_8), hSpeed, playerPitch), event);
                                        data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 4.0);
                                    }
                                } else {
                                    data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.65);
                                }
                            } else {
                                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.65);
                            }
                        } else {
                            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.65);
                        }
                    } else {
                        data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.65);
                    }
                } else {
                    data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.65);
                }
            } else {
                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.65);
            }
        } else {
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.65);
        }

        // ---- G) Frequent sneak toggling while bridging -----------------------------------
        if (!legitPillar && underFeet && hSpeed > 0.1 && scaffoldStreak >= 4 && playerPitch > 68.0f) {
            boolean sneaking = player.isSneaking();
            // The last sneak state is kept in a buffer as 1.0 / 0.0
            boolean wasSneaking = data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) > 0.5;
            if (sneaking != wasSneaking) {
                data.incrementScaffoldSneakToggle();
            }
            data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), sneaking ? 1.0 : 0.0);
            int toggles = data.getScaffoldSneakToggle();
            if (toggles >= 5 && scaffoldStreak >= 6 && !lookingAtFloorPlace) {
                data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 1.0);
                if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) >= 7.0) {
                    plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8),
                            String.format(new String(decode(""), StandardCharsets.UTF_8),
                                    toggles, scaffoldStreak), event);
                    data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 2.0);
                    data.resetScaffoldSneakToggle();
                }
            } else {
                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.25);
            }
        } else if (scaffoldStreak <= 1) {
            data.resetScaffoldSneakToggle();
            data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.0);
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.35);
        }

        // ---- H) Placing while looking away from the placed block -------------------------
        if (!legitPillar && underFeet && hSpeed > 0.16 && scaffoldStreak >= 4 && horizontalDistance > 1.0) {
            Vector eyeDir = player.getEyeLocation().getDirection();
            Vector toPlace = new Vector(dx, verticalOffset - 0.5, dz);
            if (toPlace.lengthSquared() > 0.01) {
                toPlace.normalize();
                double lookDot = eyeDir.dot(toPlace);
                if (lookDot < 0.15 && playerPitch < 70.0f) {
                    data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 1.25);
                    if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) >= 6.5) {
                        plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8),
                                String.format(new String(decode(""),
                                        StandardCharsets.UTF_8), lookDot, playerPitch), event);
                        data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 2.0);
                    }
                } else {
                    data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.3);
                }
            }
        } else {
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.25);
        }

        // ---- I) Too short an interval since the previous placement -----------------------
        if (!legitPillar && scaffoldStreak >= 4 && hSpeed > 0.14) {
            if (underFeet && !lookingAtFloorPlace && !onGround) {
                List<Long> intervals = data.getPlaceIntervals();
                long last = (intervals != null && !intervals.isEmpty()) ? intervals.get(0) : 9999L;
                long cadenceWarnMs = 90 + (ping / 10);
                if (last > 0L && last < cadenceWarnMs) {
                    double weight = last < 50 ? 1.6 : 1.1;
                    data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), weight);
                    if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) >= 4.5) {
                        plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8),
                                String.format(new String(decode(""), StandardCharsets.UTF_8),
                                        last, scaffoldStreak), event);
                        data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 3.0);
                    }
                } else {
                    data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.25);
                }
            } else {
                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.20);
            }
        } else {
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.20);
        }

        // ---- J) Rounded yaw/pitch values combined with a cardinal or 45-degree yaw -------
        if (!legitPillar && underFeet && scaffoldStreak >= 4) {
            if (hSpeed > 0.12 && !lookingAtFloorPlace && horizontalDistance > 1.0) {
                float fracYaw = playerYaw % 1.0f;
                float fracPitch = playerPitch % 1.0f;
                boolean fracYawLocked = Math.abs(fracYaw) < 0.001f || Math.abs(fracYaw - 1.0f) < 0.001f
                        || Math.abs(playerYaw % 0.5f) < 0.001f;
                boolean fracPitchLocked = Math.abs(fracPitch) < 0.001f || Math.abs(fracPitch - 1.0f) < 0.001f
                        || Math.abs(playerPitch % 0.5f) < 0.001f;
                float absYawMod = Math.abs(playerYaw % 45.0f);
                boolean cardinalLock = absYawMod < 0.5f || absYawMod > 44.5f;
                if ((fracYawLocked || fracPitchLocked) && cardinalLock && scaffoldStreak >= 6) {
                    data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 1.1);
                    if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) >= 8.0) {
                        plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8),
                                String.format(new String(decode(""),
                                        StandardCharsets.UTF_8), playerYaw, playerPitch, scaffoldStreak), event);
                        data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 3.0);
                    }
                } else {
                    data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.35);
                }
            } else {
                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.25);
            }
        } else {
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.25);
        }

        // ---- K) Ray from the eyes hits neither the placed block nor the clicked block ----
        if (!legitGeometry && underFeet && scaffoldStreak >= 3 && hSpeed > 0.1) {
            Location eye = player.getEyeLocation();
            Vector lookDir = eye.getDirection();
            Location blockCenter = blockLoc.clone().add(0.5, 0.5, 0.5);
            double reach = 4.5;
            try {
                RayTraceResult hit = player.getWorld().rayTraceBlocks(
                        eye, lookDir, reach,
                        FluidCollisionMode.NEVER, true);
                boolean aimedAtTarget = false;
                if (hit != null && hit.getHitBlock() != null) {
                    Block hitBlock = hit.getHitBlock();
                    Block placedBlock = blockLoc.getBlock();
                    Block againstBlock = event.getBlockAgainst();
                    aimedAtTarget = hitBlock.equals(placedBlock) || hitBlock.equals(againstBlock);
                }
                if (!aimedAtTarget && playerPitch < 80.0f) {
                    data.incrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 1.3);
                    if (data.getBuffer(new String(decode(""), StandardCharsets.UTF_8)) >= 7.0) {
                        double dotToBlock = lookDir.dot(blockCenter.toVector().subtract(eye.toVector()).normalize());
                        plugin.sendAlert(player, new String(decode(""), StandardCharsets.UTF_8),
                                String.format(new String(decode(""),
                                        StandardCharsets.UTF_8), dotToBlock, playerPitch, scaffoldStreak), event);
                        data.setBuffer(new String(decode(""), StandardCharsets.UTF_8), 2.5);
                    }
                } else {
                    data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.4);
                }
            } catch (Throwable ignored) {
                // A failed ray trace only cools the buffer down
                data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.2);
            }
        } else {
            data.decrementBuffer(new String(decode(""), StandardCharsets.UTF_8), 0.25);
        }
    }

    private static byte[] decode(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
