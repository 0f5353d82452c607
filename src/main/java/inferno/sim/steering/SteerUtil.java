package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.powerlaw.PowerLawNavigateMesh;
import inferno.sim.steering.simple.Arrive;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

/**
 * Commonly used steering related things that, for some stupid reason or another, didn't make sense to stick in OccAgent.
 */
public class SteerUtil
{
    private static final Vector3d ZDIR = new Vector3d( 0.0, 0.0, 1.0 );

    public static ISteeringBehavior newSeekSteer( KB kb, OccAgent agent, IPathPlanner planner )
    {
        // special flag for whether we should do powerlaw CA (for testing)
        if( System.getProperty( "powerlaw" ) != null )
        {
            return new PowerLawNavigateMesh( new Seek( kb, agent, planner, Double.NaN ) );
        }
        
        // note there are now 4 cases of steering methods depending on these switches!
        final boolean reactive_steering = kb.getParams().reactive_steering;
        // An agent belongs to a group when its occupant has a non-null group, which routes it
        // through a regroup planner.
        final boolean grouped = (agent.getOcc().occupantGroup != null);
    
        if( grouped && reactive_steering )
        {
            return new NavigateMesh( new RegroupPlanner.RegroupPlannerSeek( kb, agent,
                    RegroupPlanner.createRegroupPlanner( agent, kb, planner ) ) );
        }
    
        if( grouped && !reactive_steering )
        {
            return new RegroupPlanner.RegroupPlannerMoveToGoal( kb, agent,
                    RegroupPlanner.createRegroupPlanner( agent, kb, planner ) );
        }
    
        if( !grouped && reactive_steering )
        {
            return new NavigateMesh( new Seek( kb, agent, planner, Double.NaN ) );
        }
    
        if( !grouped && !reactive_steering )
        {
            return new MoveToGoal( kb, agent, planner );
        }
    
        // The four branches above cover every combination of the two flags, so this point can't be
        // reached.
        assert( false );
        throw new RuntimeException( "This should not happen." );
    }
    
    public static ISteeringBehavior newIdleSteer( KB kb, OccAgent agent,
            Supplier<ISeekCalc> seekCalcMaker, Supplier<ITpSource> tpSourceMaker )
    {
        // The suppliers are called lazily, so only the maker for the selected mode is ever
        // invoked.
        return kb.getParams().reactive_steering ? new NavigateMesh( seekCalcMaker.get() ) :
                new Arrive( tpSourceMaker.get() );
    }
    
    // prediction distance: the occupant's current speed scaled by the given factor
    public static double getPredDistance( final Occupant occ, final double scale )
    {
        return occ.vel.length() * scale;
    }
    
    // get a point predict_dist away along the agent's velocity
    public static Point3d getPredPoint( final OccAgent agent, final double predict_dist )
    {
        // A stationary agent has no direction: its predicted point is its position.
        Vector3d res = getPredVec( agent );
        res.scale( predict_dist );
        return Inter.add( agent.getPos(), res );
    }
    
    // unit direction of the agent's velocity, zero for a stationary agent
    public static Vector3d getPredVec( final OccAgent agent )
    {
        Vector3d dir = new Vector3d( agent.getVel() );
        if ( dir.lengthSquared() > 0 )
            dir.normalize();
        return dir;
    }
    
    public static Vector3d getPredictDir( KB kb, OccAgent me, PathFollow path)
    {
        return getPredictDir( kb, me, path, 0 );
    }

    // predicted travel direction; with a non-zero predictDis it looks that far ahead along the seek points
    public static Vector3d getPredictDir( KB kb, OccAgent me, PathFollow path, double predictDis )
    {
        IPathSeek cur = path.getSeek();
        Point3d pt1, pt2;

        // A non-null direction from the current seek is returned as is and skips both computations
        // below.
        Vector3d dir = cur.getPredictDir();
        // only apply this if there wasn't a direction override (e.g. this is a small step towards something)
        if( dir == null )
        {
            if( predictDis != 0 )
            {
                List<Point3d> pts = new ArrayList<Point3d>();
                path.getSeekPoints(kb, me.getPos(), predictDis, false, false, pts);
                // The list is assumed non-empty; an empty result from getSeekPoints throws here.
                pt1 = pts.get(0);
                pt2 = pts.get(pts.size() - 1);
                // if the ends coincide, fall back to the next seek point, then to the agent's position
                if (pt1.equals(pt2))
                    pt2 = path.getNextSeekPt().p;
                if (pt1.equals(pt2))
                    pt1 = me.getPos();
                dir = Util3D.vector( pt1, pt2 );
                Util.safeNormalize( dir, 1e-09 );
            }
            else
            {
                // seek straight
                IPathSeek next = path.getNextSeek();
                // When the current seek is also the next one, the agent's position stands in for
                // the start so the direction isn't zero.
                pt1 = cur != next ? cur.getSeekPt().p : me.getPos();
                pt2 = next.getSeekPt().p;
                dir = Util3D.vector( pt1, pt2 );
                // The 1e-09 threshold in safeNormalize guards the near-zero vector case that plain
                // normalize can't handle.
                Util.safeNormalize( dir, 1e-09 );
            }
        }
        
        return dir;
    }
}
