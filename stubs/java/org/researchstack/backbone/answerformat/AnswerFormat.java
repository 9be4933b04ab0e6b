// Stand-in for ResearchStack (not served): the answer format a question step carries.
package org.researchstack.backbone.answerformat;

import java.io.Serializable;

public class AnswerFormat implements Serializable {
}
