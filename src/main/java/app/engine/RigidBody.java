/*
 * Adds mass, rotational inertia, and linear and angular velocity to Box, and resolves contacts
 * with impulses. Velocity is held twice: as the velocity vector and as speed with moveAngle.
 * applyMomentum rebuilds the vector from the polar pair and updateMomentum does the reverse; each
 * resolve method adds its impulse to the vector and then calls updateMomentum so both forms agree.
 * applyImpulse feeds thrust and turnInput into speed and spin, and integrate moves center and
 * angle. Scratch vectors come from the FileLoader pool, and onCollision is an empty hook called
 * after each resolved contact.
 */
package app.engine;

/**
 * Box with mass, velocity and spin. Velocity is also kept in polar form, with speed as speed
 * and moveAngle as heading.
 */
public class RigidBody extends Box {
    public int mass;
    /**
     * Derived from mass and halfExtents by recomputeInertia; it must be recomputed whenever either
     * changes, as reset does.
     */
    public int inertia;
    public int[] velocity;
    public int angularVelocity;
    public int[] lastContact;
    /**
     * Shared by all bodies as scratch for resolveContacts and indexed by contact slot, so at most
     * four slots can be passed.
     */
    public static int[] contactImpulses = new int[4];

    /**
     * thrust and turnInput are per-step inputs that applyImpulse consumes and zeroes.
     */
    public int thrust;
    public int impulseY;
    public int speed;

    public int turnInput;
    public int moveAngle;

    public RigidBody() {
        this.velocity = new int[2];
        this.lastContact = new int[2];
        this.mass = FixedMath.ONE;
        this.recomputeInertia();
    }

    public RigidBody(int mass, int[] position, int rotation, int[] extents, int reserved) {
        super(position, rotation, extents, reserved);
        this.velocity = new int[2];
        this.lastContact = new int[2];
        this.mass = mass;
        this.recomputeInertia();
    }

    /**
     * The velocity vector itself is not cleared here; applyMomentum rebuilds it from the zeroed
     * speed.
     */
    public final void reset(int mass, int[] position, int rotation, int[] extents) {
        FixedMath.copy(position, this.center);
        this.angle = rotation;
        FixedMath.copy(extents, this.halfExtents);
        this.mass = mass;
        this.recomputeInertia();
        this.impulseY = this.thrust = this.turnInput = this.moveAngle = this.speed = this.angularVelocity = 0;
        this.computeCorners();
    }

    public final void recomputeInertia() {
        // Box moment of inertia is (w² + h²) / 12 times mass, with full widths taken as double the
        // half extents. Example: half extents of ONE give w = h = 2, so (4 + 4) / 12 gives 2/3 of
        // mass.
        long width = FixedMath.mul(this.halfExtents[0] * 2, this.halfExtents[0] * 2);
        long height = FixedMath.mul(this.halfExtents[1] * 2, this.halfExtents[1] * 2);
        this.inertia = (int)FixedMath.mul((int)((width + height) / 12L), this.mass);
    }

    public final void applyImpulse(int dt) {
        // Only thrust and turnInput are applied. impulseY is cleared without being used.
        this.speed = (int)(this.speed + FixedMath.mul(dt, this.thrust));
        int spin = (int)FixedMath.mul(dt, this.turnInput);
        this.angularVelocity += spin;
        // Inputs are consumed once. integrate moves by velocity, so the new speed reaches position
        // only after applyMomentum rebuilds the vector.
        this.impulseY = this.thrust = this.turnInput = 0;
    }

    public final void integrate(int dt) {
        int[] step = FileLoader.pushZeroed();
        // Position moves by the velocity vector, not by speed.
        FixedMath.scale(this.velocity, dt, step);
        FixedMath.add(this.center, step, this.center);
        // heading keeps moveAngle's offset from angle, so the direction of travel turns with the
        // body. Java % keeps the sign, so results lie strictly between -FULL and FULL. Example:
        // angle 10, moveAngle 15 and turn 5 give angle 15 and moveAngle 20.
        int heading = this.moveAngle - this.angle;
        int turn = (int)FixedMath.mul(dt, this.angularVelocity);
        this.angle = (this.angle + turn) % FixedMath.FULL;
        this.moveAngle = (heading + this.angle) % FixedMath.FULL;
        FileLoader.pop();
    }

    /**
     * Velocity of a point at offset from center: the offset turned by rotate, scaled by the spin
     * converted with toRadians, plus the linear velocity. out is returned for chaining.
     */
    public final int[] velocityAt(int[] offset, int[] out) {
        FixedMath.rotate(offset, out);
        FixedMath.scale(out, FixedMath.toRadians(this.angularVelocity), out);
        FixedMath.add(out, this.velocity, out);
        return out;
    }

    // Impulse magnitude along the normal for a contact against a static body.
    public final int computeImpulse(int[] pointVelocity, int[] offset, int[] normal) {
        // Impulse j = -(n·v) / ((n×r)² / inertia + 1 / mass), so with positive mass and inertia an
        // approaching point (n·v ≤ 0) gets a non-negative impulse.
        int arm = FixedMath.cross(normal, offset);
        long armSquared = FixedMath.mul(arm, arm);
        long angularTerm = FixedMath.divide(armSquared, this.inertia);
        return -FixedMath.divide(FixedMath.dot(normal, pointVelocity), angularTerm + FixedMath.divide(FixedMath.ONE, this.mass));
    }

    public final int computeContactImpulse(int[] relativeVelocity, int[] offset, int[] otherOffset, int[] normal, RigidBody other) {
        long approach = FixedMath.dot(normal, relativeVelocity);
        int arm = FixedMath.cross(normal, offset);
        long armSquared = FixedMath.mul(arm, arm);
        long angularTerm = FixedMath.divide(armSquared, this.inertia);
        int otherArm = FixedMath.cross(normal, otherOffset);
        long otherArmSquared = FixedMath.mul(otherArm, otherArm);
        long otherAngularTerm = FixedMath.divide(otherArmSquared, other.inertia);
        // 1/m1 + 1/m2 is written as (m1 + m2) / (m1 m2), using one fixed-point division.
        long massProduct = FixedMath.mul(this.mass, other.mass);
        return -FixedMath.divide(approach, angularTerm + otherAngularTerm + FixedMath.divide(this.mass + other.mass, massProduct));
    }

    public final int computeAngularImpulse(int impulse, int factor, int[] offset, int[] normal) {
        // factor scales the impulse by ONE + factor, so 0 keeps it and ONE doubles it. The torque
        // r×n times that, over inertia, is converted to angle units by toAngle.
        int scaled = (int)FixedMath.mul(FixedMath.ONE + factor, impulse);
        int arm = FixedMath.cross(offset, normal);
        long torque = FixedMath.mul(arm, scaled);
        torque = FixedMath.divide(torque, this.inertia);
        return FixedMath.toAngle((int)torque);
    }

    public final int[] computeLinearImpulse(int impulse, int factor, int[] normal, int[] out) {
        int scaled = (int)FixedMath.mul(FixedMath.ONE + factor, impulse);
        // The velocity change is normal times (ONE + factor) times impulse, divided by mass.
        FixedMath.scale(normal, scaled, out);
        FixedMath.scale(out, FixedMath.divide(FixedMath.ONE, this.mass), out);
        return out;
    }

    /**
     * cornerIndices[i] is a corner index or -1, with normals[i] and depths[i] for the same slot.
     * Slots whose corner moves away are set to -1 in the caller's array, which is then passed to
     * onCollision.
     */
    public final boolean resolveContacts(int[] cornerIndices, int[][] normals, int[] depths, int linearFactor, int angularFactor) {
        int contacts = 0;
        int[] pointVelocity = FileLoader.pushZeroed();

        int i;
        for(i = 0; i < cornerIndices.length; ++i) {
            if (cornerIndices[i] != -1) {
                int[] offset = this.cornerOffsets[cornerIndices[i]];
                int[] normal = normals[i];
                this.velocityAt(offset, pointVelocity);
                int approach = FixedMath.dot(normal, pointVelocity);
                // approach ≤ 0 means the corner moves into or along the surface; only such corners
                // get an impulse.
                if (approach <= 0) {
                    contactImpulses[i] = this.computeImpulse(pointVelocity, offset, normal);
                    ++contacts;
                } else {
                    cornerIndices[i] = -1;
                }
            }
        }

        // Only one pool slot is held so far, hence pop(); the success path pops all four.
        if (contacts == 0) {
            FileLoader.pop();
            return false;
        } else {
            int[] linearImpulse = FileLoader.pushZeroed();
            int[] totalImpulse = FileLoader.pushZeroed();
            int[] push = FileLoader.pushZeroed();

            for(i = 0; i < cornerIndices.length; ++i) {
                if (cornerIndices[i] != -1) {
                    int[] cornerOffset = this.cornerOffsets[cornerIndices[i]];
                    int[] contactNormal = normals[i];
                    // Impulses are shared over the active contacts with integer division. Example:
                    // two contacts with impulses 8 and 5 get 4 and 2.
                    int share = contactImpulses[i] / contacts;
                    this.computeLinearImpulse(share, linearFactor, contactNormal, linearImpulse);
                    FixedMath.add(linearImpulse, totalImpulse, totalImpulse);
                    int spin = this.computeAngularImpulse(contactImpulses[i] / contacts, angularFactor, cornerOffset, contactNormal);
                    this.angularVelocity += spin;
                    // push is rebuilt from depths[i] on each pass, so the shift applied after the
                    // loop comes from the last active slot.
                    FixedMath.set(depths[i], 0, push);
                    int depth = FixedMath.dot(push, contactNormal);
                    FixedMath.scale(contactNormal, depth << 1, push);
                }
            }

            // velocity is first rebuilt from speed and moveAngle; then the summed impulse is added
            // and the polar form is refreshed.
            this.applyMomentum();
            FixedMath.add(totalImpulse, this.velocity, this.velocity);
            this.updateMomentum();
            FixedMath.scale(push, FixedMath.ONE + FixedMath.BIAS, push);
            FixedMath.add(push, this.center, this.center);
            int strength = FixedMath.length(totalImpulse);
            this.onCollision(null, cornerIndices, strength);
            FileLoader.popN(4);
            return true;
        }
    }

    /**
     * Treats other as immovable: only this body changes, using computeImpulse and the full
     * correction.
     */
    public final boolean resolveCollision(RigidBody other, int linearFactor, int angularFactor) {
        int[] normal = FileLoader.pushZeroed();
        int[] contact = FileLoader.pushZeroed();
        int[] correction = FileLoader.pushZeroed();
        boolean hit = this.collide(other, contact, normal, correction);
        if (hit) {
            int[] offset = FixedMath.sub(contact, this.center, FileLoader.pushZeroed());
            int impulse = this.computeImpulse(this.velocityAt(offset, FileLoader.pushZeroed()), offset, normal);
            this.applyMomentum();
            int spin = this.computeAngularImpulse(impulse, angularFactor, offset, normal);
            int[] linearImpulse = this.computeLinearImpulse(impulse, linearFactor, normal, FileLoader.pushZeroed());
            this.angularVelocity += spin;
            FixedMath.add(linearImpulse, this.velocity, this.velocity);
            this.updateMomentum();
            FixedMath.add(this.center, correction, this.center);
            int strength = FixedMath.length(linearImpulse);
            // A negative linearFactor reports ten times the strength.
            if (linearFactor < 0) {
                strength *= 10;
            }

            this.onCollision(other, null, strength);
            // Pops the three slots taken in the hit branch; the three taken at entry are popped
            // below on both paths.
            FileLoader.popN(3);
        }

        FileLoader.popN(3);
        return hit;
    }

    /**
     * Both bodies change: this body gets +impulse and other gets -impulse, computed from their
     * relative velocity at the contact, with the same factors.
     */
    public final boolean resolveCollisionTwoWay(RigidBody other, int linearFactor, int angularFactor) {
        int[] normal = FileLoader.pushZeroed();
        int[] contact = FileLoader.pushZeroed();
        int[] correction = FileLoader.pushZeroed();
        boolean hit = this.collide(other, contact, normal, correction);
        if (hit) {
            int[] offset = FixedMath.sub(contact, this.center, FileLoader.pushZeroed());
            int[] otherOffset = FixedMath.sub(contact, other.center, FileLoader.pushZeroed());
            int[] relativeVelocity = this.velocityAt(offset, FileLoader.pushZeroed());
            FixedMath.sub(relativeVelocity, other.velocityAt(otherOffset, FileLoader.pushZeroed()), relativeVelocity);
            int impulse = this.computeContactImpulse(relativeVelocity, offset, otherOffset, normal, other);
            int spin = this.computeAngularImpulse(impulse, angularFactor, offset, normal);
            int[] linearImpulse = this.computeLinearImpulse(impulse, linearFactor, normal, FileLoader.pushZeroed());
            this.angularVelocity += spin;
            FixedMath.add(linearImpulse, this.velocity, this.velocity);
            this.updateMomentum();
            FixedMath.copy(contact, this.lastContact);
            int strength = FixedMath.length(linearImpulse);
            // This body's hook runs before other's impulse is applied, so it sees other's
            // pre-impulse velocity.
            this.onCollision(other, null, strength);
            spin = other.computeAngularImpulse(-impulse, angularFactor, otherOffset, normal);
            // linearImpulse's pool slot is reused for other's impulse.
            other.computeLinearImpulse(-impulse, linearFactor, normal, linearImpulse);
            other.angularVelocity += spin;
            FixedMath.add(linearImpulse, other.velocity, other.velocity);
            other.updateMomentum();
            FixedMath.copy(contact, other.lastContact);
            strength = FixedMath.length(linearImpulse);
            other.onCollision(this, null, strength);
            // Each body moves by the whole correction in opposite directions, so their separation
            // changes by twice that amount.
            FixedMath.add(this.center, correction, this.center);
            FixedMath.sub(other.center, correction, other.center);
            FileLoader.popN(5);
        }

        FileLoader.popN(3);
        return hit;
    }

    public void onCollision(RigidBody other, int[] cornerIndices, int strength) {
    }

    public final void updateMomentum() {
        this.moveAngle = FixedMath.angleOf(this.velocity);
        this.speed = FixedMath.length(this.velocity);
    }

    public final void applyMomentum() {
        FixedMath.fromAngle(this.speed, this.moveAngle, this.velocity);
    }
}
