// Stand-in for the Kakao ad SDK's event type (not served).
package com.kakao.ad.common.json;

public class CompleteRegistration extends Event {
}
