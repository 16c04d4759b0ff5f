/*
 * Lets AspectJ around advice resume getSpaceActivitiesById on a SpaceRest by calling its
 * aroundBody4 method with the arguments saved in the closure state.
 */
package org.welvelix.social.rest.impl.space;

import javax.ws.rs.core.UriInfo;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SpaceRest$AjcClosure5 extends AroundClosure
{

    public SpaceRest$AjcClosure5(Object[] state)
    {
        super(state);
    }

    public Object run(Object[] _args)
    {
        Object state[] = super.state;
        // State slots are positional and end with the JoinPoint; slots 3, 4 and 7 hold boxed
        // values unboxed through Conversions, and the _args passed to run are ignored.
        return SpaceRest.getSpaceActivitiesById_aroundBody4((SpaceRest)state[0], (UriInfo)state[1], (String)state[2], Conversions.intValue(state[3]), Conversions.intValue(state[4]), (String)state[5], (String)state[6], Conversions.booleanValue(state[7]), (String)state[8], (JoinPoint)state[9]);
    }
}
