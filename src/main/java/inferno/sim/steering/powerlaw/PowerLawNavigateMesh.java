/*
 * Steers an occupant by adding avoidance accelerations to a push toward its seek velocity. For
 * each neighbour within 3 units, it uses the predicted time until two discs meet. For the nearest
 * sensed wall, it uses either closeness to a wall end point or the time until the velocity crosses
 * a line offset from the wall. The sum is damped by factors that depend on the neighbour count,
 * and one hundredth of it is added to the current velocity. Seek curves, door crossings, path
 * following, sensing field of view and time limits come from the ISeekCalc. The stored last steer
 * gates the neighbour search, so the first call ignores other agents.
 */
package inferno.sim.steering.powerlaw;

import inferno.data2.IAgentBodyShape;
import inferno.data2.OccLocator;
import inferno.data2.OccPriority;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.inverse.ICostCalc;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.InvSteerUtil;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.SeekWallSeparation;
import inferno.sim.steering.inverse.Senses;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;

/**
 * Power law steering behavior: the seek velocity is corrected by forces that depend
 * on the anticipated time to collision with neighbouring agents and the nearest wall.
 */
public class PowerLawNavigateMesh implements ISteeringBehavior, Serializable {

	/**
	 * Supplies the seek curve and sensing field of view, and receives the delegated door and
	 * time-limit calls.
	 */
	private ISeekCalc d_seek;
	private ICostCalc d_additionalCalcs[];
	/**
	 * Stays null until the first steer; while it is null, neighbours are not searched.
	 */
	private Steer d_lastSteer;
	/**
	 * Set after each steer from calcNextUpdate, using the occupant's reaction time.
	 */
	private double d_nextSteerTime;

	public PowerLawNavigateMesh(ISeekCalc seek, ICostCalc... additionalCalcs) {
		this.d_seek = seek;
		this.d_additionalCalcs = additionalCalcs;
		this.d_lastSteer = null;
		this.d_nextSteerTime = 0.0;
	}


	@Override
	public void doorCrossed(double simTime, OccAgent agent, DoorQueue doorQueue) {
		d_seek.doorCrossed(simTime, agent, doorQueue);
	}
	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		return d_seek.generateSeekCurve(kb, agent);
	}
	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return d_seek.getPathFollow(agent);
	}

	/**
	 * Computes the next velocity from the seek velocity plus avoidance forces from
	 * nearby agents and the nearest wall, damped by the number of nearby agents.
	 */
	@Override
	public Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> countedAgentFilter) {
		// horizon_t scales every avoidance force. horizon_n sets the exponential falloff over time
		// and caps the wall crossing time. c is the per-agent radius, so two agents touch at 0.46.
		float horizon_t = 11f;
		int horizon_n = 3;
		float c = 0.23f;

		// Get all neighbours.
		double rnb = 3;
		List<OccAgent> neighbours = new ArrayList<OccAgent>();
		if (d_lastSteer != null) {
			// Finds agents within a cylinder of radius 3, excluding the agent itself.
			neighbours = kb.findOccs(OccLocator.testCyl(agent, rnb),
					OccLocator.exclude(agent, Filters.<OccAgent>acceptAll()), false);
		}
		int numOtherOccs = neighbours.size();


		Vector3d dVel, aIntendedVel, seekVel;
		seekVel = MoveToGoal.getDesiredVel(seekCurve.curve, agent.getOcc(), kb);
		Vector3d aPos = new Vector3d(agent.getPos());
		dVel = Inter.sub(seekVel, agent.getVel());
		// Divides the velocity change by 0.54. For example, a desired speed of 1.2 and a current
		// speed of 0.66 along x give 0.54, which becomes 1.0.
		aIntendedVel = Inter.scale(dVel, 1.0/0.54);


		for (OccAgent n : neighbours) {
			// Squared collision distance.
			Vector3d nPos = new Vector3d(n.getPos());
			// Dij is the squared contact distance, 0.2116. If the agents already overlap, it
			// shrinks to (0.46 - d)², so d = 0.3 gives 0.0256.
			double Dij = Math.pow(c+c, 2);
			double dist = Inter.sub(nPos, aPos).lengthSquared();
			if (dist < Dij) {
				Dij = Math.pow(c + c - Math.sqrt(dist), 2);
			}

			Vector3d w = Inter.sub(nPos, aPos);
			Vector3d relVel = Inter.sub(agent.getVel(), n.getVel());
			double dotRVRV = relVel.dot(relVel);
			double dotWRV = w.dot(relVel);

			// Collision is possible if discriminant is > 0.
			double term = dotWRV*dotWRV - dotRVRV*(w.dot(w)-Dij);
			// A near-zero relative speed is skipped so the division below cannot blow up.
			if (term > 0 && ((dotRVRV < -0.00001 || dotRVRV > 0.00001))) {
				// Calculate time of colliding.
				double colT = (dotWRV - Math.sqrt(term)) / dotRVRV;

				if (colT > 0) {
					// Calculate modifier.
					double modifier = -horizon_t*Math.exp(-colT/horizon_n)/(dotRVRV*Math.pow(colT, 2f))
							*((2f/colT)+(1.0/horizon_n));

					// Force direction.
					Vector3d m = Inter.scale(relVel, dotWRV); 
					Vector3d wScaled = Inter.scale(w, dotRVRV);
					Vector3d n1 = Inter.sub(m, wScaled);
					n1 = Inter.scale(n1, 1.0 / Math.sqrt(term));
					n1 = Inter.sub(relVel, n1);
					n1 = Inter.scale(n1, modifier);

					aIntendedVel.add(n1);
				}
			}

		}

		// Add force from walls.
		boolean isVehicle = agent instanceof VehicleAgent && ((VehicleAgent) agent).getFreePass();
		IAgentBodyShape geomCollision = agent.getGeomCollisionShape(kb, false, false);
		IAgentBodyShape geomCollisionLowPri = isVehicle ? agent.getGeomCollisionShape(kb, true, false) : geomCollision;

		OccInfo info = new OccInfo(agent, 
				agent.getShape(),
				1.0,
				geomCollisionLowPri, geomCollision,
				OccPriority.lower(agent.getOcc().priority),
				Filters.<OccAgent>acceptAll(),
				InvSteerUtil.getSteerMeta(agent).raisedPriorityFilter,
				new OccInfo.CachedData(kb, agent),
				false);

		// Determine sensing range.
		double sensingAngle = d_seek.getSensingFOV(kb, info);
		ArrayList<Senses.Sensed> sensedOccs = new ArrayList<Senses.Sensed>();
		// The wall sensing radius depends on the field of view returned by the seek.
		double sensingRadius = SeekWallSeparation.getWallSensingRadius(kb, info, sensingAngle);
		Senses.WallHit hit = new Senses(kb, new Senses.Memory(), agent, 
				seekCurve.curve, 
				seekCurve.wallSlider, 
				sensingRadius, 
				sensedOccs
				).senseNearestWallHit(kb, agent.getLoc(), agent.getDirFacing(), 24.0, 
						seekCurve.transientPathFilter, info.shapeGeom, info.shapeGeomDefault);

		if (hit != null) {
			// Calculate vector to nearest wall.
			Vector3d wall = Inter.sub(new Vector3d(hit.loc.p), new Vector3d(agent.getLoc().p));
			// This is a squared distance. The 576 below is 24², matching the 24.0 range given to
			// the sensor.
			double sensedDistance = wall.lengthSquared();

			boolean doNotAvoidWalls = false;
			if (agent.getVel().dot(wall) < 0) {
				// Wall is behind the agent, ignore.
				doNotAvoidWalls = true;
			}

			if (!doNotAvoidWalls && (sensedDistance != c * c) && !(sensedDistance > 576.0)) {

				// 0.0529 is c², so the offset is c, reduced to the actual distance when the wall
				// is nearer. A squared distance of 0.01 gives 0.1.
				double dist = 0.23;
				if (sensedDistance < 0.0529) {
					dist = Math.sqrt(sensedDistance);
				}


				boolean endPoint = false;
				boolean wallNearerToP1 = true;
				boolean intersectsOpposite = false;
				double timeMin = Double.POSITIVE_INFINITY;
				Vector3d collisionWall = null;
				// First test for the close point.
				double distance = distance(aPos, hit.wall.base.n1.p);
				if (distance <= 1) {
					endPoint = true;
					timeMin = distance;
				}
				distance = distance(aPos, hit.wall.base.n2.p);
				if (distance <= 1) {
					endPoint = true;
					timeMin = distance;
					wallNearerToP1 = false;
				}

				// Test if path intersects with wall.
				Vector3d wallVector = new Vector3d(hit.wall.base.n2.p);
				wallVector.sub(hit.wall.base.n1.p);
				// The wall direction rotated in the xy plane and scaled to the offset, giving two
				// lines offset by ±dist from the wall.
				Vector3d wallTangent = new Vector3d(-wallVector.y, wallVector.x, wallVector.z);
				wallTangent.normalize();
				wallTangent.scale(dist);
				Vector3d p1Close = new Vector3d(hit.wall.base.n1.p);
				p1Close.add(wallTangent);
				Vector3d p2Close = new Vector3d(hit.wall.base.n2.p);
				p2Close.add(wallTangent);

				Vector3d positive = Inter.sub(p2Close, p1Close);

				// This is a 2D line intersection. t is the time along the velocity to reach the
				// offset line, and u is the position along the segment. A zero determinant means
				// the velocity is parallel to the wall.
				double d = determinant(agent.getVel(), positive);
				if (d != 0) {
					double dinv = 1f/d;
					Vector3d q = new Vector3d(agent.getPos());
					q.sub(p1Close);

					double t = determinant(positive, q);
					double u = determinant(agent.getVel(), q);
					t *= dinv;
					u *= dinv;
					if (t > 0 && u >= 0 && u <= 1) {
						// Only a crossing within horizon_n (3) that is sooner than the current
						// minimum replaces the end-point case.
						if (t < timeMin && t < horizon_n) {
							timeMin = t;
							endPoint = false;
							collisionWall = positive;
							intersectsOpposite = true;
						}
					}
				}


				// The same test is repeated for the line offset to the other side.
				Vector3d p1Far = new Vector3d(hit.wall.base.n1.p);
				p1Far.sub(wallTangent);
				Vector3d p2Far = new Vector3d(hit.wall.base.n2.p);
				p2Far.sub(wallTangent);

				positive = Inter.sub(p2Far, p1Far);
				d = determinant(agent.getVel(), positive);

				if (d != 0) {
					double dinv = 1f/d;
					Vector3d q = new Vector3d(agent.getPos());
					q.sub(p1Far);

					double t = determinant(positive, q);
					double u = determinant(agent.getVel(), q);
					t *= dinv;
					u *= dinv;
					if (t > 0 && u >= 0 && u <= 1) {
						if (t < timeMin && t < horizon_n) {
							timeMin = t;
							endPoint = false;
							collisionWall = positive;
							intersectsOpposite = true;
						}
					}
				}

				Vector3d wallForce = new Vector3d();
				// Pushes away from the nearer end point. Within 1 unit the push scales by 2/d³, so
				// d = 0.5 gives a factor of 16 and a magnitude of 8.
				if (endPoint) {
					if (wallNearerToP1) {
						Vector3d pDiff = new Vector3d(agent.getPos());
						pDiff.sub(hit.wall.base.n1.p);
						double dist2 = distance(aPos, hit.wall.base.n1.p);
						if (dist2 < 1) {
							pDiff.scale(2/(dist2*dist2*dist2));
						} else {
							pDiff.scale(1.5);
						}
						wallForce.add(pDiff);
					} else {
						Vector3d pDiff = new Vector3d(agent.getPos());
						pDiff.sub(hit.wall.base.n2.p);
						double dist2 = distance(aPos, hit.wall.base.n2.p);
						if (dist2 < 1) {
							pDiff.scale(2/(dist2*dist2*dist2));
						} else {
							pDiff.scale(1.5);
						}
						wallForce.add(pDiff);
					}
				} else if (intersectsOpposite){
					// Uses the same time falloff as for agents, divided by the 2D determinant of
					// velocity and segment. It is applied along the wall normal, which is not
					// normalized, so a longer wall gives a larger push.
					double mod = horizon_t*Math.exp(-(timeMin/horizon_n))*((2/timeMin)
							+(1.0/horizon_n))/(Math.pow(timeMin, 2)*determinant(agent.getVel(), collisionWall));
					Vector3d mod_v = new Vector3d(hit.wall.base.n2.p);
					mod_v.sub(hit.wall.base.n1.p);
					Vector3d perp = new Vector3d(-mod_v.y, mod_v.x, mod_v.z);
					perp.scale(mod);
					wallForce.add(perp);
				}
				aIntendedVel.add(wallForce);
			}

		}

		// The factors multiply together: 20 neighbours give 0.9*0.8*0.66*0.46, about 0.219. Above
		// 50 neighbours, factors greater than 1 raise the result again.
		if (numOtherOccs > 4) {
			aIntendedVel.scale(0.9);
		}
		if (numOtherOccs > 7) {
			aIntendedVel.scale(0.8);
		}
		if (numOtherOccs > 15) {
			aIntendedVel.scale(0.66);
		}
		if (numOtherOccs > 19) {
			aIntendedVel.scale(0.46);
		}
		if (numOtherOccs > 30) {
			aIntendedVel.scale(0.26);
		}
		if (numOtherOccs > 50) {
			aIntendedVel.scale(1.1);
		}
		if (numOtherOccs > 80) {
			aIntendedVel.scale(1.2);
		}
		if (numOtherOccs > 100) {
			aIntendedVel.scale(1.3);
		}

		// Only one hundredth of the intended acceleration is applied on each step.
		Vector3d nextVel = Inter.add(agent.getVel(), Inter.scale(aIntendedVel, 0.01));
		// Storing the steer here turns on the neighbour search for later calls.
		d_lastSteer = new Steer(
				null, nextVel, agent.getVel(), agent.getOcc().priority, 1.0, Filters.<OccAgent>rejectAll(), 
				true, new OccAgent[] {  null }
				);
		d_nextSteerTime = agent.calcNextUpdate(kb, agent.getOcc().reacTime);
		return d_lastSteer;
	}
	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		return d_seek.getTimeLimit(kb, agent);
	}

	/**
	 * Euclidean distance in 3D.
	 */
	public double distance(Vector3d p1, Point3d p2) {
		return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2) + Math.pow(p1.z - p2.z, 2));
	}

	/**
	 * Uses only x and y, like the z part of a cross product; (1,0) with (0,1) gives 1.
	 */
	public double determinant(Vector3d a, Vector3d b) {
		return a.x*b.y - a.y*b.x;
	}

	/**
	 * Shrinks v to length max while keeping its direction. For example, a length of 5 with a max
	 * of 2 scales it by 0.4.
	 */
	public void clamp(Vector3d v, double max) {
		double length = v.length();
		if (length > max) {
			v.scale(max/length);
		}
	}
}
