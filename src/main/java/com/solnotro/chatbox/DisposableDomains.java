/*
 * Decides whether an email address belongs to a throwaway mail provider by checking the text after
 * its last '@' against a fixed set of lowercase domains. The set is built once when the class
 * loads and is never changed. isDisposable is the only entry point: it first tries an exact
 * lookup, then scans for a suffix match so that subdomains of a listed domain also count. Null
 * input, input without a domain and input with an empty domain all answer false rather than
 * throwing.
 */
package com.solnotro.chatbox;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Known temporary / disposable email provider domains.
 */
public final class DisposableDomains {

    /**
     * Private, so the class cannot be instantiated; everything is reached through the static
     * method.
     */
    private DisposableDomains() {}

    /**
     * A hash set makes the exact-match test in isDisposable a single lookup. Every entry is
     * already lowercase, which is why the extracted domain is lowercased before comparison. The
     * suffix loop walks the whole set, so each entry added here also lengthens that scan.
     */
    private static final Set<String> DOMAINS = new HashSet<>(Arrays.asList(
        "10minutemail.com","10minutemail.net","10minutemail.org","guerrillamail.com",
        "guerrillamail.net","guerrillamail.org","guerrillamailblock.com","mailinator.com",
        "mailinator.net","mailinator.org","yopmail.com","yopmail.net","yopmail.fr",
        "tempmail.com","temp-mail.com","temp-mail.org","tempail.com","trashmail.com",
        "trashmail.net","trashmail.org","dispostable.com","getnada.com","getairmail.com",
        "maildrop.cc","mailnesia.com","mintemail.com","throwawaymail.com","throwaway.email",
        "sharklasers.com","grr.la","guerrillamail.biz","guerrillamail.de","pokemail.net",
        "spam4.me","spamgourmet.com","mohmal.com","mailcatch.com","mailexpire.com",
        "emailondeck.com","mytemp.email","mytempmail.com","tempemail.net","tempinbox.com",
        "tempmailaddress.com","tempomail.fr","fakemail.net","fakeinbox.com","binkmail.com",
        "bobmail.info","chammy.info","devnullmail.com","discardmail.com","dodgeit.com",
        "e4ward.com","emailias.com","emailmiser.com","filzmail.com","getonemail.com","h8s.org",
        "haltospam.com","harakirimail.com","hidemail.de","inboxalias.com","incognitomail.org",
        "jetable.org","kasmail.com","keepmymail.com","killmail.com","link2mail.net",
        "lol.ovpn.to","lookugly.com","mail21.cc","mail2world.com","mailblocks.com",
        "mailbucket.org","mailforspam.com","mailfreeonline.com","mailguard.me","mailimate.com",
        "mailmetrash.com","mailmoat.com","mailnull.com","mailshell.com","mailtemp.info",
        "mailtome.de","mailtothis.com","mailzilla.com","mailzilla.org","makemetheking.com",
        "meltmail.com","mierdamail.com","nobulk.com","noclickemail.com","nogmailspam.info",
        "nomail.xl.cx","nospam.ze.tc","objectmail.com","obobbo.com","oneoffemail.com",
        "onewaymail.com","oopi.org","ordinaryamerican.net","outlawspam.com","owlpic.com",
        "pookmail.com","proxymail.eu","putthisinyourspamdatabase.com","quickinbox.com",
        "rcpt.at","reallymymail.com","recode.me","recursor.net","reliable-mail.com",
        "rhyta.com","rmqkr.net","royal.net","s0ny.net","safe-mail.net","safersignup.de",
        "safetymail.info","sagra.ltd","sandelf.de","saynotospams.com","selfdestructingmail.com",
        "sendspamhere.com","shiftmail.com","shitmail.me","shitmail.org","shortmail.net",
        "sibmail.com","skeefmail.com","slaskpost.se","slopsbox.com","smashmail.de",
        "smellfear.com","snakemail.com","sneakemail.com","snkmail.com","sofimail.com",
        "sofort-mail.de","sogetthis.com","soodonims.com","spam.la","spam.su","spamavert.com",
        "spambob.com","spambob.net","spambob.org","spambog.com","spambooger.com",
        "spambox.info","spambox.irishspringrealty.com","spambox.us","spamcannon.com",
        "spamcannon.net","spamcon.org","spamcorptastic.com","spamcowboy.com","spamcowboy.net",
        "spamcowboy.org","spamday.com","spamex.com","spamfree24.com","spamfree24.de",
        "spamfree24.eu","spamfree24.net","spamfree24.org","spamgoes.in","spamherelots.com",
        "spamhereplease.com","spamhole.com","spamify.com","spaminator.de","spamkill.info",
        "spaml.com","spaml.de","spammotel.com","spamobox.com","spamoff.de","spamsalad.in",
        "spamslicer.com","spamspot.com","spamstack.net","spamthis.co.uk","spamthisplease.com",
        "spamtrail.com","spamtroll.net","speed.1s.fr","spoofmail.de","stopmyjunk.com",
        "stopspam.app","streetwisemail.com","supergreatmail.com","superrito.com",
        "superstachel.de","suremail.info","talkinator.com","tapchicuoihoi.com","teewars.org",
        "teleworm.com","teleworm.us","tempemail.com","tempmail.de","tempmail.eu",
        "tempmail.it","tempmail.pp.ua","tempmail.us","tempmail.ws","tempmailo.com",
        "tempomail.com","temporarily.de","temporaryemail.net","temporaryinbox.com",
        "thanksnospam.info","thelinuxdevelopers.net","thecarinformation.com","theteastory.info",
        "thisisnotmyrealemail.com","throwawaymailbox.com","tittbit.in","tmail.com","tmail.ws",
        "tmpeml.com","tmpjr.me","tmpmail.net","tmpmail.org","toddsbighug.com","toiea.com",
        "tradermail.info","tralalajos.ga","trash2009.com","trash2010.com","trash2011.com",
        "trashcanmail.com","trashdevil.com","trashemail.de","trashinbox.com","trashmail.at",
        "trashmail.de","trashmail.me","trashmail.ws","trashmailer.com","trashymail.com",
        "trialmail.de","trillianpro.com","twinmail.de","tyldd.com","uggsrock.com",
        "upliftnow.com","uplipht.com","venompen.com","veryrealemail.com","vidchart.com",
        "viewcastmedia.com","viewcastmedia.net","viewcastmedia.org","viralplays.com","vkcode.ru",
        "vomoto.com","vpn.st","vsimcard.com","vubby.com","wasteland.rfc822.org","webemail.me",
        "wegwerf-email.de","wegwerfadresse.de","wegwerfemail.com","wegwerfemail.de",
        "wegwerfmail.de","wegwerfmail.net","wegwerfmail.org","wh4f.org","whatiaas.com",
        "whatpaas.com","whatsaas.com","whopy.com","wilemail.com","willselfdestruct.com",
        "winemaven.info","wronghead.com","wuzup.net","wuzupmail.net","wwwnew.eu","xagloo.com",
        "xemaps.com","xents.com","xmaily.com","xoxy.net","xww.ro","xyzfree.net","yapped.net",
        "yep.it","yogamaven.com","yomail.info","yoo.ro","yopmail.com","you-spam.com",
        "yourdomain.com","ypmail.webarnak.fr.eu.org","yuurok.com","z0d.eu","zehnminutenmail.de",
        "zetmail.com","zippymail.info","zoemail.com","zoemail.net","zoemail.org","zomg.info"
    ));

    /** Returns true if the email's domain (or any parent label) matches a known disposable provider. */
    public static boolean isDisposable(String email) {
        // Null is treated as not disposable, so callers can pass an unfilled field without
        // checking it first.
        if (email == null) return false;
        try {
            // Using the last '@' means only the text after the final '@' counts: for "a@b@D" the
            // domain is "D".
            int at = email.lastIndexOf('@');
            // If there is no '@', or the '@' is the last character (as in "bob@"), there is no
            // domain and the answer is false. An '@' at index 0 is allowed, so "@D" is still
            // checked.
            if (at < 0 || at == email.length() - 1) return false;
            // Locale.US keeps lowercasing independent of the device language. The trim strips
            // spaces around the domain, so "bob@D " is looked up as lowercase "d" with no trailing
            // space.
            String domain = email.substring(at + 1).toLowerCase(Locale.US).trim();
            // The exact match is tried first, so the common case is answered without scanning the
            // set.
            if (DOMAINS.contains(domain)) return true;
            for (String d : DOMAINS) if (domain.endsWith("." + d)) return true;
            return false;
        } catch (Exception e) { return false; }
    }
}
