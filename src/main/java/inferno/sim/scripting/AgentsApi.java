/*
 * Gives scripts access to the simulation's agents through the nested versioned object v1, whose
 * methods read the enclosing KB. Name lookups pass the pattern and each agent's name to
 * ScriptingUtil, searching every agent the KB has ever held. Region lookup asks the KB for
 * candidates and keeps only those whose position lies inside the area.
 */
package inferno.sim.scripting;

import inferno.data2.Region;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AgentsApi
{
    public final ApiV1 v1;
    private KB kb;

    public AgentsApi( KB kb )
    {
        this.kb = kb;
        this.v1 = new ApiV1();
    }
    
    public class ApiV1
    {
        @Deprecated
        public List<OccAgent> getAllAgents()
        {
            // Copies into a new ArrayList so callers receive a List instead of the KB's
            // collection.
            return new ArrayList<OccAgent>( kb.getAllAgentsEver() );
        }
        
        public Collection<OccAgent> getAllAgentsEver()
        {
            return kb.getAllAgentsEver();
        }
        
        /**
         *  Returns the occupant with the provided name.
         */
        public OccAgent find( String namePattern )
        {
            return ScriptingUtil.find( namePattern, a -> a.getName(), kb.getAllAgentsEver() );
        }
        
        /**
         *  Returns the occupants with the provided name.
         */
        public List<OccAgent> findAll( String namePattern )
        {
            return ScriptingUtil.findAll( namePattern, a -> a.getName(), kb.getAllAgentsEver() );
        }
        
        /**
         * Matches by agent position only; returns an empty list when no agent stands inside the
         * area.
         */
        public List<OccAgent> findAll( Region region )
        {
            final List<OccAgent> agents = new ArrayList<>();
            kb.findOccs( region.area, true, (agent,isect) -> {
                // are we actually in the region of interest or just bounding shape?
                if( region.area.contains( agent.getPos() ) ) agents.add( agent );
            } );
            return agents;
        }
    }
}
