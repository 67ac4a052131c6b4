/*
 * Holds the spring model of particles, springs and triangles, built from a text resource and
 * shared through getInstance. load first counts the section headers to size the arrays, then
 * parses the text line by line and builds each object when its line ends. update resets particles
 * to rest, steps each built spring and resets each built triangle, and the getters expose the
 * arrays and per-spring values. Before load, or after a null model, the arrays are null and the
 * totals are 0.
 */
package com.sonyericsson.rockbobblehead;

final public class SpringWorld
  {
    private Spring springs[];
    private Particle particles[];
    private Triangle composites[];
    /**
     * Fixed at 7; nothing here changes it.
     */
    private int shakerIndex = 7;
    /**
     * Set to springTotal by load; 0 until then.
     */
    private int boneCount;
    private static SpringWorld instance;
    /**
     * Up to six shorts per spring, read from the lines that follow the spring's first data line.
     */
    private short springLinks[][];
    
    private int springTotal;
    private int particleTotal;
    private int compositeTotal; 

        
    private SpringWorld()
      {
        instance = this; 
        boneCount = 0;
      }
    
    
    public final static SpringWorld getInstance()
      {
        if(instance != null)
          return instance;       
        return instance = new SpringWorld();
      }
    
    /**
     * The model is text with "\r\n" line ends: a header line =particle=, =spring= or =composite=
     * starts a section, and each data line holds comma-separated tokens ended by ';'. A particle
     * line is mass,x,y,pinned; a spring's first line is
     * particleA,particleB,stiffness,damping,restLength,active,deadZone and its later lines are
     * link indices; a composite line is three particle indices and a spring index. Indices go
     * straight into the arrays, so particles must come before the springs that name them, and
     * springs before composites. Any exception ends the parse and leaves later entries null.
     */
    public final void load(byte[] model)
      {
         // if null do nothing
        if(model == null)
          return;
        try
          {
            // Sizes come from counting headers, so the Nth header of a kind fills index N-1.
            particleTotal = countSections(model, "=particle=");
            particles = new Particle[particleTotal];
            springTotal = countSections(model, "=spring=");
            springs = new Spring[springTotal];
            boneCount = springTotal;
            springLinks = new short[springTotal][6];
            compositeTotal = countSections(model, "=composite=");
            composites = new Triangle[compositeTotal];
        
            final short MODEL_PARTICLE 	= 1;
            final short MODEL_SPRINGJOIN 	= 2;
            final short MODEL_COMPOSITE 	= 3;
        
            // initialize parser variables
            // model stream
            String modelData = "";
            try
              {
                // Decoded with the platform default charset; if that fails the text stays empty
                // and nothing is parsed.
                modelData = new String(model);
              }
            catch(Exception e)
              {
                e.printStackTrace();
              }
        
            // end-of-line, used as text line terminator
            String eol = "\r\n";

            // category of current line of data within model stream
            short modelSection = -1;
        
            // particle variables
            float particleMass = 0;
            float particleX = 0;
            float particleY = 0;
            boolean particlePinned = false;
        
            // spring joiner variables
            int springJoinA = 0;
            int springJoinB = 0;

            float springJoinStiffness = 0;
            float springJoinDamping = 0;
            float springJoinRestLength = 0;
             
            boolean springActive = false;
            float springDeadZone = 0;
        
            // False while a spring's first data line is read and true for its link lines; each
            // =spring= header resets it.
            boolean readingLinks = false;
        
            // composite variables
            int composite[] = new int[4];
        
            // section and data counters
            int springSection = -1;
            // Section counters start at -1 so that the first header makes them 0.
            int particleSection = -1;
            int compositeSection = -1;
            // Index of the current token within its data line; set back to 0 when a line ends.
            int dataSection = 0;

            // parse model stream line-by-line
            while(modelData.length() > 0 &&
                 modelData.indexOf(eol) != -1)
              {
                // construct new line
                String line = modelData.substring(0,modelData.indexOf(eol));

                // ignore comments
                if(line.startsWith(eol) || line.startsWith("#"))
                  {
                    // A line starting with # ends the current section, so data lines after it are
                    // ignored until the next header.
                    modelSection = -1;
                  }

                // particle line
                if(line.equals("=particle="))
                  {
                    particleSection++;
                    modelSection = MODEL_PARTICLE;
                  }

                // spring line
                else if(line.equals("=spring="))
                  {
                    springSection++;
                    modelSection = MODEL_SPRINGJOIN;
                    readingLinks = false;
                  }

                // composite line
                else if(line.equals("=composite="))
                  {
                    compositeSection++;
                    modelSection = MODEL_COMPOSITE;
                  }
                // process data following a section header 
                else if(modelSection == MODEL_SPRINGJOIN ||
                        modelSection == MODEL_PARTICLE ||
                        modelSection == MODEL_COMPOSITE)
                  {
                    // Example: "1.5,10,20,false;" yields tokens 1.5, 10 and 20 at indexes 0 to 2;
                    // the last token has no comma, so ';' ends it, giving pinned false, and the
                    // emptied line builds Particle(1.5, 10, 20, false).
                    boolean moreData = true;
                    while(moreData)
                      {
                        // get the first available starting index of a comma or semicolon symbol in available data
                        int firstSymbolEncountered = line.indexOf(',');
                     
                        // A token with neither ',' nor ';' leaves the index at -1, so the
                        // substring below throws and the whole load stops.
                        if(firstSymbolEncountered == -1)
                          {
                            moreData = false;
                            // this is the end of the current line of data, still need to process this data however
                            firstSymbolEncountered = line.indexOf(';');
                          }

                        // something is wrong with the data, because there is no
                        // data represented by the symbol
                        if(firstSymbolEncountered == 0)
                          {
                            // An empty token, as in "1,,2;", ends load at once and leaves all
                            // later entries null.
                            return;
                          }
                    
                        String data = line.substring(0, firstSymbolEncountered);

                        // spring line
                        if(modelSection == MODEL_SPRINGJOIN)
                          {
                            // A spring's first data line sets its parameters; after it, each
                            // line's tokens go into springLinks at their token index, at most six,
                            // and a later link line overwrites the same slots from 0.
                            if(!readingLinks)
                              {                           
                                switch(dataSection)
                                  {
                                    case 0:
                                      springJoinA = Integer.parseInt(data);
                                      break;
                                    case 1:
                                      springJoinB = Integer.parseInt(data);
                                      break;
                                    case 2:
                                      springJoinStiffness = Float.parseFloat(data);
                                      break;
                                    case 3:
                                      springJoinDamping = Float.parseFloat(data);
                                      break;
                                    case 4:
                                      springJoinRestLength = Float.parseFloat(data);
                                      break;
                                    case 5:
                                      // Any text other than true, in any letter case, reads as
                                      // false.
                                      springActive = data.equalsIgnoreCase("true");
                                      break;
                                    case 6:
                                      springDeadZone = Float.parseFloat(data);
                                      break;

                                    default:
                                      break;
                                  }
                              }
                            else
                              springLinks[springSection][dataSection] =
                                      	        (short)Integer.parseInt(data);    
                          }
                        // particle line
                        if(modelSection == MODEL_PARTICLE)
                          {
                            // Values persist between lines, so a particle line with fewer fields
                            // keeps the missing values from the previous particle.
                            switch(dataSection)
                              {
                                case 0:
                                  particleMass = Float.parseFloat(data);
                                  break;
                                case 1:
                                  particleX = Float.parseFloat(data);
                                  break;
                                case 2:
                                  particleY = Float.parseFloat(data);
                                  break;
                                case 3:
                                  particlePinned = data.equalsIgnoreCase("true");
                                  break;

                                default:
                                  break;
                              }   
                          }
                        // composite line
                        if(modelSection == MODEL_COMPOSITE)
                          {
                           Log.printInt(dataSection);
                           // Holds four values; a fifth token throws and stops the load.
                           composite[dataSection] = Integer.parseInt(data);    
                          }

                        // truncate line of data progressively
                        // it is analyzed token-by-token, retrieving the indexed ints, floats and booleans etc. included
                        line = line.substring(firstSymbolEncountered + 1, line.length());

                        // An empty remainder means the ';' token was just used, so the values
                        // collected for this line become an object.
                        if(line.length() == 0)
                          {
                            // end of data type-line terminator
                            dataSection = 0;

                            if(modelSection == MODEL_SPRINGJOIN &&
                               readingLinks == false)
                              {
                                // Both end particles must already be built; otherwise the spring
                                // gets null ends.
                                springs[springSection] = new Spring(particles[springJoinA],
                                                                    particles[springJoinB],
                                                                    springJoinStiffness,
                                                                    springJoinDamping,
                                                                    springJoinRestLength,
                                                                    springActive,
                                                                    springDeadZone);

                                // start reading terminating indices
                                readingLinks = true;
                              }
                            else if(modelSection == MODEL_PARTICLE)
                              {
                                particles[particleSection] = new Particle(particleMass,
                                                                          particleX,
                                                                          particleY,
                                                                          particlePinned
                                                                         );
                              }
                            else if(modelSection == MODEL_COMPOSITE)
                              {
                                composites[compositeSection] = new Triangle(
                                                                       particles[composite[0]],
                                                                       particles[composite[1]],
                                                                       particles[composite[2]],
                                                                       springs[composite[3]]);
                              }
                            // leave this data section
                            moreData = false;
                          }
                        // iterate to next section of data following a comma delimiter
                        else
                          dataSection++;
                      }
                  }

                // truncate modelData stream
                int eolIndex = modelData.indexOf(eol);
                if(eolIndex != -1)
                   modelData = modelData.substring(modelData.indexOf(eol) + eol.length());
                else
                  modelData = "";
                // trim preceding spaces/carriage returns etc from/before model stream
                modelData = trimLeading(modelData);
              }
          } catch(Exception e) {e.printStackTrace();}
      }
    

    /**
     * Resets run before any spring update in the same call, so the spring pass starts from the
     * positions set at load, not from positions moved since. Only active springs recompute their
     * angle.
     */
    public final void update()
      {      
        // ------------------------------------  
        // Reset all particle positions to rest
        // ------------------------------------
        for(int i = 0; i < particleTotal; i++)
          {
            // A load that stopped early leaves the entries it did not build null.
            if(particles[i] != null)
              particles[i].reset();
          }

        // ------------------------------------  
        // Update all springs according to their physics
        // ------------------------------------
        for(int i = 0; i < springTotal; i++)
          {
            Spring s = springs[i]; 
            // Skips entries that a stopped load left null, as the other two loops do.
            if(s == null)
              continue;
            s.updateDelta();
            s.updateDirection();        
            if(s.active)
              s.updateAngle();
          } 
        // ------------------------------------
        // Update all composites
        // ------------------------------------
        for(int i = 0; i < compositeTotal; i++)
          {
            if(composites[i] != null)
              composites[i].reset();
          }   
      }
      
    /**
     * Returns the first particle's own position array, so a write through it moves that particle.
     */
    public final float[] getSpringStart(int index)
      {
        return springs[index].first.position;
      }
    
    /**
     * This returns the spring's angleUnits field.
     */
    public final int getSpringAngle(int index)
      {
        return springs[index].angleUnits;
      }
    
    public final float getSpringLength(int index)
      {
        return springs[index].length;
      }
    
    public final int getBoneCount()
      {
        return boneCount;
      }
    
    public final int getShakerIndex()
      {
        return shakerIndex;
      }
    /**
     * These return the live arrays, which are null before load.
     */
    public final Spring[] getSprings()
      {
        return springs;
      }
    public final Particle[] getParticles()
      {
        return particles;
      }
    public final Triangle[] getComposites()
      {
        return composites;
      }
    
    public final int getSpringTotal()
      {
        return springTotal;
      }
    
    public final int getParticleTotal()
      {
        return particleTotal;
      }
    
    public final int getCompositeTotal()
      {
        return compositeTotal;
      }

    /**
     * Counts lines exactly equal to sectionLabel, using the same line splitting and leading trim
     * as load, so the counts match the headers load will meet; text after the last "\r\n" is not
     * read. Example: three =particle= lines give 3.
     */
    private static int countSections(byte[] model, String sectionLabel)
      {
        int sectionCount = 0;
        // initialize parser variables
        // model stream
        String modelData = "";
        try
          {
            modelData = new String(model);
          }
        catch(Exception e)
          {
            e.printStackTrace();
          }
        // end-of-line, used as text line terminator
        String eol = "\r\n";

        // parse model stream line-by-line
        while(modelData.length() > 0 &&
             modelData.indexOf(eol) != -1)
          {
            // construct new line
            String line = modelData.substring(0,modelData.indexOf(eol));

            // count matching section headers
            if(line.equals(sectionLabel))
              {
                sectionCount++;
              }
             
            // truncate modelData stream
            int eolIndex = modelData.indexOf(eol);
            if(eolIndex != -1)
               modelData = modelData.substring(modelData.indexOf(eol) + eol.length());
            else
              modelData = "";
            // trim preceding spaces/carriage returns etc from/before model stream
            modelData = trimLeading(modelData);
          }
        
        return sectionCount;
      }
    
    /**
     * Only the start is trimmed: the "\r\n" that ends the last line stays, so that line is read.
     */
    private static String trimLeading(String modelData)
      {
        int start = 0;
        // Every character at or below a space counts, so blank lines and indentation vanish: "\r\n
        // =spring=" becomes "=spring=".
        while(start < modelData.length() && modelData.charAt(start) <= ' ')
            start++;
        return modelData.substring(start);
      }

    public final short[] getSpringLinks(int springIndex)
      {
        // Returns the spring's own row of six; slots no link line filled stay 0.
        return springLinks[springIndex];
      }
  }
