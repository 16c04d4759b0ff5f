/*
 * Lets AspectJ around advice resume postActivityOnSpace on a SpaceRest by calling its aroundBody6
 * method with the arguments saved in the closure state.
 */
package org.welvelix.social.rest.impl.space;

import javax.ws.rs.core.UriInfo;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.welvelix.social.rest.entity.ActivityEntity;

public class SpaceRest$AjcClosure7 extends AroundClosure
{

    public SpaceRest$AjcClosure7(Object[] state)
    {
        super(state);
    }

    public Object run(Object[] _args)
    {
        Object state[] = super.state;
        // Six positional slots are read: the target, UriInfo, two strings, the ActivityEntity,
        // then the JoinPoint; _args is not read.
        return SpaceRest.postActivityOnSpace_aroundBody6((SpaceRest)state[0], (UriInfo)state[1], (String)state[2], (String)state[3], (ActivityEntity)state[4], (JoinPoint)state[5]);
    }
}
