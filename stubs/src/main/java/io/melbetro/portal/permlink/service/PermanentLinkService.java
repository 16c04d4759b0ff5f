// Stand-in for the portal's permanent link service; nothing here calls a member of it.
package io.melbetro.portal.permlink.service;

import org.springframework.stereotype.Service;

@Service
public class PermanentLinkService {
}
