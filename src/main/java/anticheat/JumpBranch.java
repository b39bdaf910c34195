package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * Optionally forces the jump action for the current scenario, producing two
 * candidate branches: a noJump variant (the natural case) and, when the
 * player is eligible to jump, a jump variant. Eligibility is derived from
 * the context's onGround state and the data-layer ground verdict, so a jump
 * is never emitted from mid-air.
 */
public final class JumpBranch implements BranchStrategy {

    @Override
    public void branch(MovementContext context, MovementSnapshot base, List<MovementSnapshot> out) {
        // Without a base to copy or a list to fill there is nothing to emit, so the call quietly
        // adds nothing.
        if (base == null || out == null) {
            return;
        }

        // A null context leaves canJump false, so only the noJump variant is emitted.
        boolean canJump = false;
        if (context != null) {
            // When the context says airborne, the data-layer ground verdict can still allow a
            // jump.
            if (!context.onGround) {
                if (context.data != null && context.data.isActuallyOnGround()) {
                    canJump = true;
                }
            } else {
                canJump = true;
            }
        }

        // The noJump variant is always added first, so callers can rely on it being at index zero.
        MovementSnapshot noJump = new MovementSnapshot();
        noJump.copyFrom(base);
        noJump.jump = false;
        out.add(noJump);

        if (canJump) {
            MovementSnapshot jump = new MovementSnapshot();
            jump.copyFrom(base);
            jump.jump = true;
            // An existing identifier gets "+jump" appended, so stacked strategies keep their
            // earlier labels.
            jump.branchIdentifier = (jump.branchIdentifier != null)
                    ? jump.branchIdentifier + "+jump"
                    : new String(decodeXor("EQPNSA=="), StandardCharsets.UTF_8);
            out.add(jump);
        }
    }

    /**
     * Each byte is XORed with the 16-byte key, repeating the key cyclically when the input is
     * longer than 16 bytes.
     */
    private static byte[] decodeXor(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        byte[] key = new byte[16];
        key[0] = 123;
        key[1] = 118;
        key[2] = -96;
        key[3] = 56;
        key[4] = -24;
        key[5] = 59;
        key[6] = 105;
        key[7] = -40;
        key[8] = 52;
        key[9] = -82;
        key[10] = 105;
        key[11] = 9;
        key[12] = -46;
        key[13] = -20;
        key[14] = (byte) ((-10));
        key[15] = (byte) ((-102));
        for (int i = 0; i < data.length; i++) data[i] = (byte) (data[i] ^ key[i % 16]);
        return data;
    }
}
